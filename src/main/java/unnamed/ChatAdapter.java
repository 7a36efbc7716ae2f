/*
 * Turns a shared list of chat rows into RecyclerView items. getItemViewType maps each row to one
 * of the TYPE_ codes, using the row's class and, for messages, the revoked status, the content
 * type and the first file's MIME type. onCreateViewHolder inflates the layout and holder for that
 * code, and onBindViewHolder makes the same choice again to cast the holder and bind it. Before
 * binding a message row it writes show-name, show-time, grouped and last flags into the row's view
 * state, judged from the row above. Most holders receive this adapter so they can reach the shared
 * context, markdown renderer, default avatar and chat identifiers through the getters.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.commonsware.cwac.anddown.AndDown;
import com.allara.teamwork.R;
import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.ui.chat.list.holder.ArticleCoverHolder;
import com.allara.teamwork.ui.chat.list.holder.AttachmentBubbleHolder;
import com.allara.teamwork.ui.chat.list.holder.AudioMessageHolder;
import com.allara.teamwork.ui.chat.list.holder.DateHeaderViewHolder;
import com.allara.teamwork.ui.chat.list.holder.ElementMessageViewHolder;
import com.allara.teamwork.ui.chat.list.holder.EmptyViewHolder;
import com.allara.teamwork.ui.chat.list.holder.FileMessageViewHolder;
import com.allara.teamwork.ui.chat.list.holder.FormMessageViewHolder;
import com.allara.teamwork.ui.chat.list.holder.ImageMessageHolder;
import com.allara.teamwork.ui.chat.list.holder.LoadMoreViewHolder;
import com.allara.teamwork.ui.chat.list.holder.LocationMessageHolder;
import com.allara.teamwork.ui.chat.list.holder.MediaGroupViewHolder;
import com.allara.teamwork.ui.chat.list.holder.RevokedMessageHolder;
import com.allara.teamwork.ui.chat.list.holder.SystemMessageViewHolder;
import com.allara.teamwork.ui.chat.list.holder.SystemTipHolder;
import com.allara.teamwork.ui.chat.list.holder.TextMessageHolder;
import com.allara.teamwork.ui.chat.list.holder.UnsupportedMessageHolder;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes: getItemViewType returns one of them and onCreateViewHolder switches on it,
     * so each code stands for one layout and holder class.
     */
    static final int TYPE_UNSUPPORTED = 0;
    static final int TYPE_TEXT = 1;
    static final int TYPE_AUDIO = 2;
    static final int TYPE_IMAGE_GROUP = 3;
    static final int TYPE_IMAGE = 4;
    static final int TYPE_ATTACHMENT = 5;
    static final int TYPE_LOCATION = 6;
    static final int TYPE_FILE = 7;
    static final int TYPE_ARTICLE = 8;
    static final int TYPE_LOAD_MORE = 9;
    static final int TYPE_DATE_HEADER = 10;
    static final int TYPE_EMPTY = 11;
    static final int TYPE_SYSTEM_TIP = 12;
    static final int TYPE_FORM = 13;
    static final int TYPE_REVOKED = 14;
    static final int TYPE_ELEMENT = 15;
    static final int TYPE_SYSTEM_MESSAGE = 16;

    /**
     * One hour in milliseconds (3,600,000). Two consecutive messages further apart than this show
     * a time and are not grouped.
     */
    static final long MESSAGE_GROUP_GAP_MS = TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS);

    /**
     * These fields are package-visible, so ChatMessageAdapterExt reads inflater and items
     * directly.
     */
    Context context;
    LayoutInflater inflater;
    /**
     * The constructor stores the caller's list as is, with no copy. Whoever changes the list must
     * notify the adapter, and every position the adapter is given must index it.
     */
    CopyOnWriteArrayList<ChatRowData> items;
    ConnectionProfile connectionProfile;
    ChatKey chatTarget;
    TeamworkApplication application;
    EntityEventDispatcher.EntityListener entityListener;
    AndDown markdown;

    private ChatMessage.MessageKey messageKey;
    private String userName;
    private Drawable defaultAvatar;
    /**
     * This value is passed into most holders as they are created, and there is no getter. Set it
     * before the list creates holders, because holders made earlier were given the older value,
     * possibly null.
     */
    private ChatListener listener;

    public void setListener(ChatListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks that holders raise for user actions. Each receives the view, the adapter position,
     * an action string and extra arguments.
     */
    public interface ChatListener {
        void onTextEvent(View v, int position, String action, Bundle args);

        void onAudioEvent(View v, int position, String action, Bundle args);

        void onImageEvent(View v, int position, String action, Bundle args);

        void onVideoEvent(View v, int position, String action, Bundle args);

        void onFileEvent(View v, int position, String action, Bundle args);

        void onLocationEvent(View v, int position, String action, Bundle args);

        void onContactCardEvent(View v, int position, String action, Bundle args);

        void onArticleEvent(View v, int position, String action, Bundle args);

        void onLoadMoreEvent(View v, int position, String action, Bundle args);

        void onFormEvent(View v, int position, String action, Bundle args);

        void onMessageEvent(View v, int position, String action, Bundle args);
    }

    /**
     * The markdown renderer and default group avatar are built once here and shared by every
     * holder through the getters, instead of being made per row.
     */
    public ChatAdapter(
            Context context,
            ConnectionProfile connectionProfile,
            ChatKey chatTarget,
            TeamworkApplication application,
            EntityEventDispatcher.EntityListener entityListener,
            CopyOnWriteArrayList<ChatRowData> items,
            ChatMessage.MessageKey messageKey,
            String userName
            ) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.connectionProfile = connectionProfile;
        this.chatTarget = chatTarget;
        this.application = application;
        this.entityListener = entityListener;
        this.messageKey = messageKey;
        this.userName = userName;
        this.markdown = new AndDown();
        this.defaultAvatar = ViewUtils.getDefaultGroupDrawable(context.getResources());
    }

    public ConnectionProfile getConnectionProfile() {
        return connectionProfile;
    }

    public ChatKey getChatTarget() {
        return chatTarget;
    }

    public TeamworkApplication getApplication() {
        return application;
    }

    public EntityEventDispatcher.EntityListener getEntityListener() {
        return entityListener;
    }

    public AndDown getMarkdown() {
        return markdown;
    }

    public ChatMessage.MessageKey getMessageKey() {
        return messageKey;
    }

    public String getUserName() {
        return userName;
    }

    public Drawable getDefaultAvatar() {
        return defaultAvatar;
    }

    /**
     * For each code, this must return the holder class that onBindViewHolder casts to for that
     * row; if they differ, binding fails with a ClassCastException.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        switch (viewType) {
            case ChatAdapter.TYPE_ATTACHMENT:
                v = inflater.inflate(R.layout.holder_chat_attachment, parent, false);
                return new AttachmentBubbleHolder(v, this, listener);
            case ChatAdapter.TYPE_ARTICLE:
                v = inflater.inflate(R.layout.holder_chat_article, parent, false);
                return new ArticleCoverHolder(v, this, listener);
            case ChatAdapter.TYPE_AUDIO:
                v = inflater.inflate(R.layout.holder_chat_audio, parent, false);
                return new AudioMessageHolder(v, this, listener);
            case ChatAdapter.TYPE_FILE:
                v = inflater.inflate(R.layout.holder_chat_file, parent, false);
                return new FileMessageViewHolder(v, this, listener);
            case ChatAdapter.TYPE_FORM:
                v = inflater.inflate(R.layout.holder_chat_form, parent, false);
                return new FormMessageViewHolder(v, this, listener);
            // The date header, load-more, empty, system-tip and system-message holders are built
            // without the adapter or the listener.
            case ChatAdapter.TYPE_DATE_HEADER:
                v = inflater.inflate(R.layout.holder_chat_date_header, parent, false);
                return new DateHeaderViewHolder(v);
            case ChatAdapter.TYPE_TEXT:
                v = inflater.inflate(R.layout.holder_chat_text, parent, false);
                return new TextMessageHolder(v, this, listener);
            case ChatAdapter.TYPE_LOAD_MORE:
                v = inflater.inflate(R.layout.holder_chat_load_more, parent, false);
                return new LoadMoreViewHolder(v, listener);
            case ChatAdapter.TYPE_IMAGE_GROUP:
                v = inflater.inflate(R.layout.holder_chat_media_group, parent, false);
                return new MediaGroupViewHolder(v, this, listener);
            case ChatAdapter.TYPE_IMAGE:
                v = inflater.inflate(R.layout.holder_chat_image, parent, false);
                return new ImageMessageHolder(v, this, listener);
            case ChatAdapter.TYPE_ELEMENT:
                v = inflater.inflate(R.layout.holder_chat_element, parent, false);
                return new ElementMessageViewHolder(v, this, listener);
            case ChatAdapter.TYPE_LOCATION:
                v = inflater.inflate(R.layout.holder_chat_location, parent, false);
                return new LocationMessageHolder(v, this, listener);
            case ChatAdapter.TYPE_REVOKED:
                v = inflater.inflate(R.layout.holder_chat_revoked, parent, false);
                return new RevokedMessageHolder(v, this, listener);
            case ChatAdapter.TYPE_EMPTY:
                v = inflater.inflate(R.layout.holder_chat_placeholder, parent, false);
                return new EmptyViewHolder(v);
            case ChatAdapter.TYPE_SYSTEM_TIP:
                v = inflater.inflate(R.layout.holder_chat_system_tip, parent, false);
                return new SystemTipHolder(context, v);
            // Although default sits before the last case, Java matches labels and not their order.
            // Only codes with no case of their own, such as unknown values, end up with the
            // unsupported holder.
            case ChatAdapter.TYPE_UNSUPPORTED:
            default:
                v = inflater.inflate(R.layout.holder_chat_unsupported, parent, false);
                return new UnsupportedMessageHolder(v, this, listener);
            case ChatAdapter.TYPE_SYSTEM_MESSAGE:
                v = inflater.inflate(R.layout.holder_chat_system_message, parent, false);
                return new SystemMessageViewHolder(v);
        }
    }

    /**
     * Picks its work by the row's class. A PlaceholderRowData matches none of the branches, so its
     * empty holder gets no bind call.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ChatRowData item = items.get(position);
        if (item instanceof FlagRowData) {
            ((LoadMoreViewHolder) holder).setLoading((FlagRowData) item);
        } else if(item instanceof CounterRowData) {
            ((SystemTipHolder) holder).bindCount((CounterRowData) item);
        } else if (item instanceof CreatedAtRowData) {
            ((DateHeaderViewHolder) holder).bind((CreatedAtRowData) item);
        } else if (item instanceof MessageRowData) {
            MessageRowData row = (MessageRowData) item;

            boolean showName;
            boolean showTime;
            // In group chats a FriendMessage shows the name when its sender differs from the
            // message above. It shows the time when the name shows or more than an hour has
            // passed. For example, the same sender 30 minutes later shows neither, and 61 minutes
            // later shows the time only. The first row, or a non-message row above, shows both.
            if (chatTarget.isGroup()) {
                if (row.getMessage() instanceof FriendMessage) {
                    if (position == 0) {
                        showName = true;
                        showTime = true;
                    } else {
                        ChatRowData prevItem = items.get(position - 1);
                        if (prevItem instanceof MessageRowData) {
                            MessageRowData prevRow = (MessageRowData) prevItem;
                            showName = prevRow.getMessage().getSenderId() != row.getMessage().getSenderId();
                            showTime = showName || row.getMessage().getTimestamp().getTime() - prevRow.getMessage().getTimestamp().getTime() > MESSAGE_GROUP_GAP_MS;
                        } else {
                            showName = true;
                            showTime = true;
                        }
                    }
                } else {
                    // In group chats, a message that is not a FriendMessage never shows a name or
                    // time.
                    showName = false;
                    showTime = false;
                }
            } else {
                // One-to-one chats never show a name. The time shows at position 0, below a
                // non-message row, when the sender changes, or after a gap of more than an hour.
                if (row.getMessage() instanceof FriendMessage) {
                    if (position == 0) {
                        showName = false;
                        showTime = true;
                    } else {
                        ChatRowData prevItem = items.get(position - 1);
                        if (prevItem instanceof MessageRowData) {
                            MessageRowData prevRow = (MessageRowData) prevItem;
                            showName = false;
                            showTime = prevRow.getMessage().getSenderId() != row.getMessage().getSenderId() ||
                                    row.getMessage().getTimestamp().getTime() - prevRow.getMessage().getTimestamp().getTime() > MESSAGE_GROUP_GAP_MS;
                        } else {
                            showName = false;
                            showTime = true;
                        }
                    }
                } else {
                    showName = false;
                    showTime = false;
                }
            }
            // These flags are recomputed on each bind from the row above. After a row is inserted
            // or removed, the row below must be rebound as well, or its flags stay as they were
            // computed earlier.
            row.getViewState().setShowName(showName);
            row.getViewState().setShowTime(showTime);
            // Last is checked against the current item count. After an append, the old final row
            // keeps last set to true until it is rebound.
            row.getViewState().setLast(position == getItemCount() - 1);
            // A row is grouped when the message above has the same sender and is at most an hour
            // older. A gap of exactly 3,600,000 ms still groups, and for a same-sender pair it
            // also shows no time, because showTime needs more than that. A date header or
            // placeholder above counts as grouped; position 0 and any other non-message row above
            // do not.
            boolean isGrouped;
            if (position == 0) {
                isGrouped = false;
            } else {
                ChatRowData prevItem = items.get(position - 1);
                if (prevItem instanceof MessageRowData) {
                    MessageRowData prevRow = (MessageRowData) prevItem;
                    isGrouped = prevRow.getMessage().getSenderId() == row.getMessage().getSenderId() &&
                            (row.getMessage().getTimestamp().getTime() - prevRow.getMessage().getTimestamp().getTime() <= MESSAGE_GROUP_GAP_MS);
                } else if (prevItem instanceof CreatedAtRowData || prevItem instanceof PlaceholderRowData) {
                    isGrouped = true;
                } else {
                    isGrouped = false;
                }
            }
            row.getViewState().setGrouped(isGrouped);
            // status 6: revoked message
            if (row.getMessage().getStatus() == 6) {
                ((RevokedMessageHolder) holder).bind((MessageRowData) item, this);
            } else {
                // Each content type must bind the holder that getItemViewType chose for it, so
                // change the two switches together.
                switch (row.getMessage().getContentType()) {
                    case 1:
                        ((TextMessageHolder) holder).bind((MessageRowData) item, this);
                        break;
                    case 2:
                        ((AudioMessageHolder) holder).bind((MessageRowData) item, this);
                        break;
                    // For content type 3, the content must be PushFileMetaData, and only the first
                    // file's MIME type decides the holder: a type starting with image gets the
                    // media group, video gets ImageMessageHolder, text/vcard gets the file holder,
                    // and anything else gets the attachment bubble. For example, image/png first
                    // and a video second goes to the media group. An empty file list binds the
                    // unsupported holder.
                    case 3:
                        PushFileMetaData file = (PushFileMetaData) row.getMessage().getContent();
                        if (!file.getFiles().isEmpty()) {
                            PushFileMetaData.FileInfo thumb = file.getFiles().get(0);
                            if (thumb.getContentType().startsWith("image")) {
                                ((MediaGroupViewHolder) holder).bind((MessageRowData) item, this);
                            } else if (thumb.getContentType().startsWith("video")) {
                                ((ImageMessageHolder) holder).bind((MessageRowData) item, this);
                            } else if (thumb.getContentType().startsWith("text/vcard")) {
                                ((FileMessageViewHolder) holder).bind((MessageRowData) item, this);
                            } else {
                                ((AttachmentBubbleHolder) holder).bind((MessageRowData) item, this);
                            }
                        } else {
                            ((UnsupportedMessageHolder) holder).bind((MessageRowData) item, this);
                        }
                        break;
                    case 6:
                        ((LocationMessageHolder) holder).bind((MessageRowData) item, this);
                        break;
                    // For content type 7 the content must be an ArticleMessage: version 2 binds
                    // the form holder and any other version binds the article cover.
                    case 7:
                        if (((ArticleMessage) row.getMessage().getContent()).getVersion() == 2) {
                            ((FormMessageViewHolder) holder).bind((MessageRowData) item, this);
                        } else {
                            ((ArticleCoverHolder) holder).bind((MessageRowData) item, this);
                        }
                        break;
                    case 11:
                        ((ElementMessageViewHolder) holder).bind((MessageRowData) item, this);
                        break;
                    // This holder is bound through its own onBindViewHolder method rather than a
                    // bind method.
                    case 12:
                        ((SystemMessageViewHolder) holder).onBindViewHolder((MessageRowData) item, this);
                        break;
                    default:
                        ((UnsupportedMessageHolder) holder).bind((MessageRowData) item, this);
                        break;
                }
            }
        }
    }

    /**
     * Tests row classes in a fixed order, so a row that passes several instanceof checks takes the
     * first one. For messages, revoked status wins over content type.
     */
    @Override
    public int getItemViewType(int position) {
        ChatRowData item = items.get(position);
        if (item instanceof PlaceholderRowData) {
            return TYPE_EMPTY;
        } else if (item instanceof CounterRowData) {
            return TYPE_SYSTEM_TIP;
        } else if (item instanceof FlagRowData) {
            return TYPE_LOAD_MORE;
        } else if (item instanceof CreatedAtRowData) {
            return TYPE_DATE_HEADER;
        } else if (item instanceof MessageRowData) {
            MessageRowData row = (MessageRowData) item;
            if (row.getMessage().getStatus() == 6) {
                return TYPE_REVOKED;
            }
            switch (row.getMessage().getContentType()) {
                // The version-2 test here must match the one in onBindViewHolder.
                case 7:
                    if (((ArticleMessage) row.getMessage().getContent()).getVersion() == 2) {
                        return TYPE_FORM;
                    }
                    return TYPE_ARTICLE;
                case 1:
                    return TYPE_TEXT;
                case 6:
                    return TYPE_LOCATION;
                case 2:
                    return TYPE_AUDIO;
                case 3:
                    PushFileMetaData file = (PushFileMetaData) row.getMessage().getContent();
                    if (!file.getFiles().isEmpty()) {
                        PushFileMetaData.FileInfo thumb = file.getFiles().get(0);
                        if (thumb.getContentType().startsWith("image")) {
                            return TYPE_IMAGE_GROUP;
                        } else if (thumb.getContentType().startsWith("video")) {
                            return TYPE_IMAGE;
                        } else if (thumb.getContentType().startsWith("text/vcard")) {
                            return TYPE_FILE;
                        } else {
                            return TYPE_ATTACHMENT;
                        }
                    }
                    // A type-3 message with no files leaves the switch and falls through to
                    // TYPE_UNSUPPORTED.
                    break;
                case 11:
                    return TYPE_ELEMENT;

                case 12:
                    return TYPE_SYSTEM_MESSAGE;

            }
        }
        // Row classes not listed above and content types with no case also end up as unsupported.
        return TYPE_UNSUPPORTED;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Maps an adapter position, such as one reported through ChatListener, back to its row. A
     * position outside the list makes the list throw.
     */
    public ChatRowData getItem(int position) {
        return items.get(position);
    }

}
