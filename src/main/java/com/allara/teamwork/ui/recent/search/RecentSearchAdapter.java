/*
 * Binds a flat, mixed list of search rows to a RecyclerView, with one view type per row class:
 * section headers, network titles, groups, contacts, conversations and a loading row.
 * getItemViewType and onBindViewHolder test the row's class in the same order, so the holder
 * created for a row is the one its bind cast expects. Holders read the session, the contact and
 * group caches and the placeholders back through the adapter's getters. When a conversation peer
 * or a pinned message's sender is not cached, the holder shows "Unknown" and queues a resolve
 * request carrying the item and the callback passed in. Each clickable holder reports only its
 * adapter position.
 */
package com.allara.teamwork.ui.recent.search;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.view.CircularImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import unnamed.AudioPayload;
import unnamed.ArticleMessage;
import unnamed.AvatarBinder;
import unnamed.ConnectionProfile;
import unnamed.ContactManager;
import unnamed.Conversation;
import unnamed.Contact;
import unnamed.Entity;
import unnamed.EntityEventDispatcher;
import unnamed.GroupManager;
import unnamed.Group;
import unnamed.LetterAvatarDrawable;
import unnamed.LocationMessage;
import unnamed.ChatMessage;
import unnamed.OutgoingMessage;
import unnamed.PushFileMetaData;
import unnamed.ServiceLocator;
import unnamed.TextMessage;
import unnamed.ViewUtils;

public class RecentSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids. getItemViewType returns them and onCreateViewHolder switches on them, so both
     * must change together. TYPE_HEADER also equals the 0 that the base adapter returns for an
     * unrecognised row.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_TITLE = 1;
    private static final int TYPE_GROUP = 2;
    private static final int TYPE_CONTACT = 3;
    private static final int TYPE_CONVERSATION = 4;
    private static final int TYPE_LOADING = 5;

    /**
     * Conversation row: avatar, peer name, a one-line summary of the last message with optional
     * icons, and a relative time label.
     */
    public static class ConversationViewHolder extends RecyclerView.ViewHolder {

        public CircularImageView avatar;
        public TextView nameText;
        public TextView messageText;
        public TextView timeText;

        private ItemClickListener listener;

        public ConversationViewHolder(View itemView, ItemClickListener listener) {
            super(itemView);
            this.listener = listener;
            // The click reports getAdapterPosition() at click time rather than a position
            // captured at bind time. A null listener makes clicks a no-op.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ConversationViewHolder.this.listener != null) {
                        ConversationViewHolder.this.listener.onItemClick(getAdapterPosition());
                    }
                }
            });
            avatar = itemView.findViewById(R.id.conversation_avatar);
            nameText = itemView.findViewById(R.id.conversation_name_text);
            messageText = itemView.findViewById(R.id.message_text);
            timeText = itemView.findViewById(R.id.time_text);
        }

        /**
         * Fills the row in two passes: first the peer identity from the caches keyed by the
         * session's id, then the last message summary. A cache miss does not stop binding; the row
         * shows "Unknown" and a resolve request is queued for this item.
         */
        public void bind(RecentSearchAdapter adapter, ConversationItem item) {
            Context context = avatar.getContext();
            Conversation peer = item.getPeer();

            // Group conversations are looked up by conversation id in the group cache; otherwise
            // the same id is used as a key into the contact map.
            if (peer.isGroup()) {
                Group group = adapter.getGroupCache().findGroup(adapter.getSession().getTbId(), peer.getConversationId());

                // The avatar is bound before the null check, with the group placeholder passed in,
                // whether or not the group was found.
                AvatarBinder.Companion.bindAvatar(group,
                        context,
                        avatar,
                        adapter.getGroupPlaceholder(),
                        context.getResources().getDimensionPixelSize(R.dimen.avatar_size_normal));
                if (group != null) {
                    nameText.setText(group.getName());
                } else {
                    nameText.setText("Unknown");
                    // A resolve request is queued only on a miss, with this item, the adapter's
                    // callback and the conversation id typed as a group.
                    adapter.getRequestHandler().enqueueResolve(item, adapter.getCallback(), adapter.getSession(), peer.getConversationId(), Entity.EntityType.Group, true);
                }
            } else {
                // Contact peers come from the session's contact map; a miss takes the same
                // Unknown-and-resolve path, typed as a contact.
                Contact contact = adapter.getContactCache().getContactMap(adapter.getSession().getTbId()).get(peer.getConversationId());
                AvatarBinder.Companion.bindAvatar(contact,
                        context,
                        avatar,
                        adapter.getContactPlaceholder(),
                        context.getResources().getDimensionPixelSize(R.dimen.avatar_size_normal));
                if (contact != null) {
                    nameText.setText(contact.getDisplayName());
                } else {
                    nameText.setText("Unknown");
                    adapter.getRequestHandler().enqueueResolve(item, adapter.getCallback(), adapter.getSession(), peer.getConversationId(), Entity.EntityType.Contact, true);
                }
            }

            // With no last message the summary pass is skipped and the no-message text is shown.
            ChatMessage lastMessage = item.getLastMessage();
            if (lastMessage != null) {
                // message and mainIcon are set per content type below; a type not handled leaves
                // an empty summary with no icon.
                String message = "";
                Drawable mainIcon = null;
                Drawable statusIcon = null;
                switch (lastMessage.getContentType()) {
                    case 2: // audio
                        // Status 3 swaps the audio summary for the deleted-audio text with no
                        // icon, without reading the payload.
                        if (lastMessage.getStatus() == 3) {
                            message = context.getString(R.string.recent_audio_deleted_message);
                        } else {
                            AudioPayload audioPayload = (AudioPayload) lastMessage.getContent();
                            mainIcon = ViewUtils.getTintedDrawableFromContext(context, R.drawable.ic_player_live, R.color.message_icon_tint);
                            // The duration is passed as text with an "s" suffix, so a
                            // getDuration() of 12 becomes the argument "12s".
                            message = context.getString(R.string.recent_audio_message, Integer.toString(audioPayload.getDuration()) + "s");
                        }
                        break;
                    case 3: // file
                        // The payload is cast according to the content type, so the type code and
                        // the payload class must agree or the cast throws.
                        PushFileMetaData fileData = (PushFileMetaData) lastMessage.getContent();
                        ArrayList<PushFileMetaData.FileInfo> fileItems = fileData.getFiles();
                        // Only the first attached file decides the icon and text; a null or empty
                        // file list leaves the summary blank with no icon.
                        if (fileItems != null && fileItems.size() > 0) {
                            PushFileMetaData.FileInfo fileItem = fileItems.get(0);
                            // Content-type prefixes are tested in the order image, video,
                            // text/vcard, then anything else; for example "image/png" takes the
                            // image branch and "application/pdf" the generic file branch.
                            if (fileItem.getContentType().startsWith("image")) {
                                mainIcon = ViewUtils.getTintedDrawableFromContext(context, R.drawable.ic_image_white, R.color.message_icon_tint);
                                message = context.getString(R.string.recent_image_message);
                            } else if (fileItem.getContentType().startsWith("video")) {
                                mainIcon = ViewUtils.getTintedDrawableFromContext(context, R.drawable.ic_videocam_white, R.color.message_icon_tint);
                                message = context.getString(R.string.recent_video_message);
                            } else if (fileItem.getContentType().startsWith("text/vcard")) {
                                mainIcon = ViewUtils.getTintedDrawableFromContext(context, R.drawable.ic_person_white, R.color.message_icon_tint);
                                // A vCard shows its preview name when that is non-empty and the
                                // generic contact text otherwise; other files fall back the same
                                // way on their file name.
                                if (!TextUtils.isEmpty(fileItem.getPreviewName())) {
                                    message = fileItem.getPreviewName();
                                } else {
                                    message = context.getString(R.string.recent_contact_message);
                                }
                            } else {
                                mainIcon = ViewUtils.getTintedDrawableFromContext(context, R.drawable.ic_attach_file_white, R.color.message_icon_tint);
                                if (!TextUtils.isEmpty(fileItem.getName())) {
                                    message = fileItem.getName();
                                } else {
                                    message = context.getString(R.string.recent_file_message);
                                }
                            }
                        }
                        break;
                    case 1: // text
                        // Plain text gets no icon; its content string is shown as is.
                        TextMessage textMessage = (TextMessage) lastMessage.getContent();
                        message = textMessage.getContent();
                        break;
                    case 6: // location
                        LocationMessage locationMessage = (LocationMessage) lastMessage.getContent();
                        mainIcon = ViewUtils.getTintedDrawableFromContext(context, R.drawable.ic_place_white, R.color.message_icon_tint);
                        // Location and article rows prefer their address or subject and fall back
                        // to a generic string when it is empty.
                        if (!TextUtils.isEmpty(locationMessage.getAddress())) {
                            message = locationMessage.getAddress();
                        } else {
                            message = context.getString(R.string.recent_location_message);
                        }
                        break;
                    case 7: // article
                        ArticleMessage articleMessage = (ArticleMessage) lastMessage.getContent();
                        if (!TextUtils.isEmpty(articleMessage.getSubject())) {
                            message = articleMessage.getSubject();
                        } else {
                            message = context.getString(R.string.recent_article_message);
                        }
                        break;
                    default:
                        break;
                }
                // The summary is held as a spannable so that icons, a prefix and highlights can be
                // layered onto it in the steps below.
                SpannableStringBuilder messageSpan = new SpannableStringBuilder(message);
                if (mainIcon != null) {
                    // Bounds are set to a small_drawable_size square before wrapping, because the
                    // overridden draw positions and paints the drawable using its own bounds.
                    mainIcon.setBounds(0, 0,
                            context.getResources().getDimensionPixelSize(R.dimen.small_drawable_size),
                            context.getResources().getDimensionPixelSize(R.dimen.small_drawable_size));
                    // A placeholder character and a space are prepended, and the image span covers
                    // just that first character, so the icon replaces the "X" and the space
                    // separates it from the text.
                    messageSpan.insert(0, "X ");
                    messageSpan.setSpan(new ImageSpan(mainIcon, ImageSpan.ALIGN_BOTTOM) {
                        @Override
                        public void draw(Canvas canvas, CharSequence text,
                                         int start, int end, float x,
                                         int top, int y, int bottom, Paint paint) {
                            Drawable b = getDrawable();
                            // save and restore bracket the translate so that the canvas offset
                            // does not carry over into drawing the text that follows.
                            canvas.save();
                            // The icon sits above the line bottom by half the font descent rather
                            // than flush with it; with bottom 60, drawable bounds bottom 24 and
                            // descent 8, transY = 60 - 24 - 4 = 32 (integer division).
                            int transY = bottom - b.getBounds().bottom - (paint.getFontMetricsInt().descent/2);
                            canvas.translate(x, transY);
                            b.draw(canvas);
                            canvas.restore();
                        }
                    }, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // Only outgoing messages get a delivery status icon; any other message gets a
                // sender prefix instead, and only when it is pinned.
                if (lastMessage instanceof OutgoingMessage) {
                    // Statuses 1, 4 and 5 show a double check when read and a single check
                    // otherwise; 0 and 7 show an error or block icon tinted a fixed color; any
                    // other status adds no icon.
                    switch (lastMessage.getStatus()) {
                        case 1:
                        case 4:
                        case 5:
                            if (((OutgoingMessage) lastMessage).isRead()) {
                                statusIcon = ViewUtils.getTintedDrawableFromContext(context, R.drawable.ic_check_all, R.color.message_icon_tint);
                            } else {
                                statusIcon = ViewUtils.getTintedDrawableFromContext(context, R.drawable.ic_check, R.color.message_icon_tint);
                            }
                            break;
                        case 0:
                            statusIcon = ViewUtils.getTintedDrawable(context.getResources(), R.drawable.ic_error, Color.parseColor("#F44336"));
                            break;
                        case 7:
                            statusIcon = ViewUtils.getTintedDrawable(context.getResources(), R.drawable.ic_block, Color.parseColor("#F44336"));
                            break;
                        default:
                            break;
                    }

                    if (statusIcon != null) {
                        statusIcon.setBounds(0, 0,
                                context.getResources().getDimensionPixelSize(R.dimen.small_drawable_size),
                                context.getResources().getDimensionPixelSize(R.dimen.small_drawable_size));
                        // Inserted at index 0 after the content icon, so the status icon ends up
                        // first; the insert moves the earlier icon span right by two characters,
                        // from [0,1) to [2,3).
                        messageSpan.insert(0, "X ");
                        messageSpan.setSpan(new ImageSpan(statusIcon, ImageSpan.ALIGN_BOTTOM) {
                            @Override
                            public void draw(Canvas canvas, CharSequence text,
                                             int start, int end, float x,
                                             int top, int y, int bottom, Paint paint) {
                                Drawable b = getDrawable();
                                canvas.save();
                                int transY = bottom - b.getBounds().bottom - (paint.getFontMetricsInt().descent/2);
                                canvas.translate(x, transY);
                                b.draw(canvas);
                                canvas.restore();
                            }
                        }, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                    }
                } else if (lastMessage.isPinned()) {
                    // The sender is looked up by id in the session's contact map; a miss keeps
                    // "Unknown" and queues a contact resolve for this item.
                    String senderName = "Unknown";
                    Contact contact = adapter.getContactCache().getContactMap(adapter.getSession().getTbId()).get(lastMessage.getSenderId());
                    if (contact != null) {
                        senderName = contact.getDisplayName();
                    } else {
                        adapter.getRequestHandler().enqueueResolve(item, adapter.getCallback(), adapter.getSession(), lastMessage.getSenderId(), Entity.EntityType.Contact, true);
                    }
                    // With senderName "Unknown" and message "hi", the text becomes "Unknown - hi".
                    String prefix = senderName + " - ";
                    messageSpan.insert(0, prefix);
                    // Styling is matched by text: the prefix gets the title style and the original
                    // summary gets the message style.
                    messageSpan = ViewUtils.highlightWithTextAppearance(context, prefix, messageSpan, R.style.ItemTitleTextStyle);
                    messageSpan = ViewUtils.highlightWithTextAppearance(context, message, messageSpan, R.style.ConversationMessageTextStyle);
                }

                // The accent highlight is applied last, for every message kind, and is driven by
                // the item's name rather than by the text shown.
                messageSpan = ViewUtils.highlightWithColor(item.getName(), messageSpan, ContextCompat.getColor(context, R.color.colorAccent));
                messageText.setText(messageSpan, TextView.BufferType.SPANNABLE);

                String messageTime = formatTime(lastMessage.getTimestamp());
                timeText.setText(messageTime);
            } else {
                messageText.setText(context.getText(R.string.recent_no_message));
            }
        }

        /**
         * Picks a format by age. More than seven days (604,800,000 ms) before now gives
         * dd/MM/yyyy; otherwise the same calendar day gives HH:mm, and any other day gives the
         * full weekday name. For example, a message from 09:15 today shows "09:15", while one from
         * three days ago shows its weekday. A message exactly seven days old is not greater than
         * the limit, so it still shows a weekday.
         */
        private String formatTime(Date date) {
            Date now = new Date();
            long dateDiff = TimeUnit.MILLISECONDS.convert(7, TimeUnit.DAYS);

            String time;
            if ((now.getTime() - date.getTime()) > dateDiff) {
                time = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(date);
            } else {
                // The year is compared along with the day of year, so the same day number in
                // another year does not count as today.
                Calendar currentCalendar = Calendar.getInstance();
                currentCalendar.setTimeInMillis(now.getTime());
                int currentDayOfYear = currentCalendar.get(Calendar.DAY_OF_YEAR);

                Calendar dateCalendar = Calendar.getInstance();
                dateCalendar.setTime(date);
                int dateDayOfYear = dateCalendar.get(Calendar.DAY_OF_YEAR);
                // Same calendar day: show only the time
                if (currentDayOfYear == dateDayOfYear
                        && currentCalendar.get(Calendar.YEAR) == dateCalendar.get(Calendar.YEAR)) {
                    time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
                } else {
                    time = new SimpleDateFormat("EEEE", Locale.getDefault()).format(date);
                }
            }
            return time;
        }
    }

    /**
     * Shared collaborators that holders reach through the getters below during each bind.
     */
    private ContactManager contactCache;
    private GroupManager groupCache;
    private ConnectionProfile session;
    private EntityEventDispatcher requestHandler;
    private EntityEventDispatcher.EntityListener callback;

    /**
     * The caller's list itself is stored, with no copy made here, so changes made through getItems
     * or by the caller show up in the adapter; getItemCount reads its size on every call.
     */
    private ArrayList<SearchItem> items;
    private LayoutInflater inflater;
    private Context context;
    private Drawable contactPlaceholder;
    private Drawable groupPlaceholder;

    private ItemClickListener listener;

    /**
     * Holders receive the listener only when they are created. Setting it later affects newly
     * created holders only; existing ones keep the listener they were built with.
     */
    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public RecentSearchAdapter(Context context,
                        ArrayList<SearchItem> items,
                        ConnectionProfile session,
                        ContactManager contactCache,
                        GroupManager groupCache,
                        EntityEventDispatcher requestHandler,
                        EntityEventDispatcher.EntityListener callback) {
        super();
        this.context = context;
        // A single inflater is taken from the constructor's context and reused for every view
        // type.
        inflater = LayoutInflater.from(this.context);
        this.items = items;
        this.session = session;
        this.contactCache = contactCache;
        this.groupCache = groupCache;
        this.requestHandler = requestHandler;
        this.callback = callback;

        // Both placeholders are built once here and shared by every row that binds an avatar.
        contactPlaceholder = ViewUtils.getDefaultGroupDrawable(context.getResources());
        groupPlaceholder = ViewUtils.getDefaultNetworkDrawable(context.getResources());
    }

    /**
     * These accessors are how the holders' bind methods reach the adapter's state, since each bind
     * receives the adapter as a parameter.
     */
    public ConnectionProfile getSession() {
        return session;
    }

    public ContactManager getContactCache() {
        return contactCache;
    }

    public GroupManager getGroupCache() {
        return groupCache;
    }

    public EntityEventDispatcher getRequestHandler() {
        return requestHandler;
    }

    public EntityEventDispatcher.EntityListener getCallback() {
        return callback;
    }

    public ArrayList<SearchItem> getItems() {
        return items;
    }

    /**
     * Swaps the list reference only. RecyclerView is not told, so a notify call is needed
     * afterwards for the rows to change.
     */
    public void setItems(ArrayList<SearchItem> items) {
        this.items = items;
    }

    public Drawable getContactPlaceholder() {
        return contactPlaceholder;
    }

    public Drawable getGroupPlaceholder() {
        return groupPlaceholder;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case TYPE_HEADER:
                view = inflater.inflate(R.layout.section_header_item, parent, false);
                return new HeaderViewHolder(view);
            case TYPE_TITLE:
                view = inflater.inflate(R.layout.section_title_item, parent, false);
                return new TitleViewHolder(view, listener);
            case TYPE_GROUP:
                view = inflater.inflate(R.layout.group_item, parent, false);
                return new GroupViewHolder(view, listener);
            case TYPE_CONTACT:
                view = inflater.inflate(R.layout.contact_item, parent, false);
                return new ContactViewHolder(view, listener);
            case TYPE_CONVERSATION:
                view = inflater.inflate(R.layout.conversation_item, parent, false);
                return new ConversationViewHolder(view, listener);
            case TYPE_LOADING:
                view = inflater.inflate(R.layout.loading_item, parent, false);
                return new LoadingViewHolder(view, listener);
            default:
                view = inflater.inflate(R.layout.section_header_item, parent, false);
                return new HeaderViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder is cast by the row's class. This matches only because getItemViewType uses
        // the same order of checks; a row of any other SearchItem subclass is left unbound.
        SearchItem item = items.get(position);

        if (item instanceof SectionHeader) {
            SectionHeader b = (SectionHeader) item;
            ((HeaderViewHolder) holder).bind(this, b);
        } else if (item instanceof TitleItem) {
            TitleItem ti = (TitleItem) item;
            ((TitleViewHolder) holder).bind(this, ti);
        } else if (item instanceof GroupItem) {
            GroupItem gi = (GroupItem) item;
            ((GroupViewHolder) holder).bind(this, gi);
        } else if (item instanceof ContactItem) {
            ContactItem ai = (ContactItem) item;
            ((ContactViewHolder) holder).bind(this, ai);
        } else if (item instanceof ConversationItem) {
            ConversationItem ci = (ConversationItem) item;
            ((ConversationViewHolder) holder).bind(this, ci);
        } else if (item instanceof LoadingItem) {
            LoadingItem li = (LoadingItem) item;
            ((LoadingViewHolder) holder).bind(this, li);
        }
    }

    @Override
    public int getItemViewType(int position) {
        SearchItem item = items.get(position);
        if (item instanceof SectionHeader) {
            return TYPE_HEADER;
        } else if (item instanceof TitleItem) {
            return TYPE_TITLE;
        } else if (item instanceof GroupItem) {
            return TYPE_GROUP;
        } else if (item instanceof ContactItem) {
            return TYPE_CONTACT;
        } else if (item instanceof ConversationItem) {
            return TYPE_CONVERSATION;
        } else if (item instanceof LoadingItem) {
            return TYPE_LOADING;
        }
        // A row that is none of the above falls through to the base adapter's 0, the same value as
        // TYPE_HEADER, so it gets a header view.
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Positions reported through ItemClickListener index into this same list.
     */
    public SearchItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Receives getAdapterPosition() from the clicked row; this can be RecyclerView.NO_POSITION if
     * the row left the adapter before the click was handled.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Section header row showing a title and a count; it is built without a listener.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        private TextView titleText;
        private TextView countText;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.title_text);
            countText = itemView.findViewById(R.id.count_text);
        }

        public void bind(RecentSearchAdapter adapter, SectionHeader item) {
            titleText.setText(item.getTitle());
            // Converted to text explicitly, because setText with a bare int would be read as a
            // string resource id.
            countText.setText(Integer.toString(item.getCount()));
        }
    }

    /**
     * Clickable row that shows a network's name as a section title.
     */
    public static class TitleViewHolder extends RecyclerView.ViewHolder {

        private Context context;
        private TextView titleText;
        private ItemClickListener listener;

        public TitleViewHolder(View itemView, ItemClickListener listener) {
            super(itemView);
            context = itemView.getContext();
            this.listener = listener;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TitleViewHolder.this.listener != null) {
                        TitleViewHolder.this.listener.onItemClick(getAdapterPosition());
                    }
                }
            });
            titleText = itemView.findViewById(R.id.name_text);
            // The counter view is hidden once here, and bind never shows it again.
            itemView.findViewById(R.id.counter_text).setVisibility(View.GONE);
        }

        public void bind(RecentSearchAdapter adapter, TitleItem item) {
            // The title text is the network's name, while the highlight is driven by the item's
            // own name.
            SpannableStringBuilder titleSpan = new SpannableStringBuilder(item.getSection().getName());
            titleSpan = ViewUtils.highlightWithColor(item.getName(), titleSpan, ContextCompat.getColor(context, R.color.colorAccent));
            titleText.setText(titleSpan);
        }
    }

    /**
     * Clickable group row. Unlike the conversation row, it takes the group straight from the item
     * instead of from the cache.
     */
    class GroupViewHolder extends RecyclerView.ViewHolder {

        private Context context;
        private CircularImageView avatar;
        private TextView nameText;
        private ItemClickListener listener;

        public GroupViewHolder(View itemView, ItemClickListener listener) {
            super(itemView);
            context = itemView.getContext();
            this.listener = listener;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (GroupViewHolder.this.listener != null) {
                        GroupViewHolder.this.listener.onItemClick(getAdapterPosition());
                    }
                }
            });
            avatar = itemView.findViewById(R.id.group_avatar);
            nameText = itemView.findViewById(R.id.group_name_text);
        }

        public void bind(RecentSearchAdapter adapter, GroupItem item) {
            Context context = avatar.getContext();

            Group group = item.getGroup();
            int avatarSize = context.getResources().getDimensionPixelSize(R.dimen.avatar_size);
            // A non-empty avatar URL is loaded through the image loader at avatar_size,
            // center-cropped, with the group placeholder set. Otherwise a letter avatar is drawn
            // from the group's id and name.
            if (!TextUtils.isEmpty(group.getAvatarUrl())) {
                ServiceLocator.getImageLoader(context)
                        .load(group.getAvatarUrl())
                        .placeholder(adapter.getGroupPlaceholder())
                        .resize(avatarSize, avatarSize)
                        .centerCrop()
                        .into(avatar);
            } else {
                avatar.setImageDrawable(new LetterAvatarDrawable(context, avatarSize, group.getTbId(), true, group.getName()));
            }

            SpannableStringBuilder nameSpan = new SpannableStringBuilder(group.getName());
            nameSpan = ViewUtils.highlightWithColor(item.getName(), nameSpan, ContextCompat.getColor(context, R.color.colorAccent));
            nameText.setText(nameSpan);
        }
    }

    /**
     * Clickable contact row with an avatar, a highlighted name and an optional subtitle.
     */
    public static class ContactViewHolder extends RecyclerView.ViewHolder {

        private Context context;
        private ItemClickListener listener;

        private CircularImageView avatar;
        private TextView nameText;
        private TextView subtitleText;

        public ContactViewHolder(View itemView, ItemClickListener listener) {
            super(itemView);
            context = itemView.getContext();
            this.listener = listener;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ContactViewHolder.this.listener != null) {
                        ContactViewHolder.this.listener.onItemClick(getAdapterPosition());
                    }
                }
            });
            avatar = itemView.findViewById(R.id.avatar);
            nameText = itemView.findViewById(R.id.name_text);
            subtitleText = itemView.findViewById(R.id.subtitle_text);
        }

        public void bind(RecentSearchAdapter adapter, ContactItem item) {
            Context context = avatar.getContext();

            int avatarSize = context.getResources().getDimensionPixelSize(R.dimen.avatar_size);
            Contact contact = item.getContact();
            // Same avatar rule as the group row; the letter avatar uses the contact's id and
            // display name.
            if (!TextUtils.isEmpty(contact.getAvatarUrl())) {
                ServiceLocator.getImageLoader(context)
                        .load(contact.getAvatarUrl())
                        .placeholder(adapter.getContactPlaceholder())
                        .resize(avatarSize, avatarSize)
                        .centerCrop()
                        .into(avatar);
            } else {
                avatar.setImageDrawable(new LetterAvatarDrawable(context, avatarSize, contact.getTbId(), true, contact.getDisplayName()));
            }

            SpannableStringBuilder nameSpan = new SpannableStringBuilder(contact.getDisplayName());
            nameSpan = ViewUtils.highlightWithColor(item.getName(), nameSpan, ContextCompat.getColor(context, R.color.colorAccent));
            nameText.setText(nameSpan);

            // The subtitle comes from the wrapped UserItem's title. When it is non-empty it is
            // shown and highlighted; otherwise it is hidden with GONE. Both branches set
            // visibility, so a recycled row never keeps an old subtitle visible.
            if (!TextUtils.isEmpty(item.getSource().getTitle())) {
                SpannableStringBuilder subtitleSpan = new SpannableStringBuilder(item.getSource().getTitle());
                subtitleSpan = ViewUtils.highlightWithColor(item.getName(), subtitleSpan, ContextCompat.getColor(context, R.color.colorAccent));
                subtitleText.setText(subtitleSpan);

                subtitleText.setVisibility(View.VISIBLE);
            } else {
                subtitleText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Footer row that either shows progress or offers to load more.
     */
    public static class LoadingViewHolder extends RecyclerView.ViewHolder {

        private View rootView;
        private ProgressBar progressBar;
        private TextView label;
        private ItemClickListener listener;

        public LoadingViewHolder(View itemView, ItemClickListener listener) {
            super(itemView);
            this.listener = listener;
            rootView = itemView;
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (LoadingViewHolder.this.listener != null) {
                        LoadingViewHolder.this.listener.onItemClick(getAdapterPosition());
                    }
                }
            });

            label = itemView.findViewById(R.id.progress_text);
            progressBar = itemView.findViewById(R.id.progress);
        }

        public void bind(RecentSearchAdapter adapter, LoadingItem item) {
            // While loading, the row and the label are disabled and the spinner shows, so a tap
            // does not reach the click listener. Otherwise the row is enabled with the load-more
            // label, and the spinner is removed from layout.
            if (item.isLoading()) {
                rootView.setEnabled(false);
                label.setText(R.string.recent_screen_loading);
                label.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
            } else {
                rootView.setEnabled(true);
                label.setText(R.string.recent_screen_load_more);
                label.setEnabled(true);
                progressBar.setVisibility(View.GONE);
            }
        }
    }
}
