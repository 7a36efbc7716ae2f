/*
 * Binds one chat message row in a RecyclerView: the sender name and avatar, where the bubble and
 * content sit for outgoing versus incoming messages, a status icon, a time label, the highlight
 * colour, vertical spacing and an optional reply preview. The constructor wires row clicks, long
 * clicks and reply-preview clicks to the adapter's ChatListener as named events that carry the
 * adapter position. bind reads the message and its ChatRowViewState from MessageRowData and looks
 * up the sender's Contact in the message store, queuing a resolve through the user store when it
 * is missing. Subclasses call bind first and then replace the layout params and content it set.
 * The message is stored as the itemView tag, and FileMessageViewHolder's image callback reads it
 * back later.
 */
package com.allara.teamwork.ui.chat.list.holder;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.chat.list.bot.OptionsView;
import com.allara.teamwork.ui.chat.view.ReplyPreviewView;
import com.allara.teamwork.ui.view.CircularImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import unnamed.AvatarBinder;
import unnamed.ChatAdapter;
import unnamed.ChatRowViewState;
import unnamed.CloudContainerImportTask;
import unnamed.Contact;
import unnamed.Entity;
import unnamed.FileEncryptor;
import unnamed.ChatMessage;
import unnamed.MessageRowData;
import unnamed.OutgoingMessage;
import unnamed.PushFileMetaData;
import unnamed.ViewUtils;

public class ChatMessageViewHolder extends RecyclerView.ViewHolder {

    /**
     * Event names passed to ChatListener.onMessageEvent so the listener can tell a row click, a
     * long click and a reply-preview click apart.
     */
    public static final String LONG_CLICK_EVENT = "EVENT_MESSAGE_LONG_CLICK";
    public static final String SELECTED_CLICK_EVENT = "EVENT_MESSAGE_SELECTED_CLICK";
    public static final String REPLY_CLICK_EVENT = "EVENT_MESSAGE_REPLY_CLICK";

    Context context;
    ChatAdapter adapter;
    ChatAdapter.ChatListener listener;

    View rootView;

    // Main bubble container
    View bubbleContainer;

    // Sender container
    LinearLayout nameContainer;
    TextView nameText;

    CircularImageView avatarView;

    // Container for content
    LinearLayout contentContainer;
    ImageView statusIcon;
    TextView timeText;

    ReplyPreviewView replyPreview;

    /**
     * May be null when the inflated layout has no R.id.options_view; bind clears its children and
     * hides it for both directions.
     */
    public OptionsView optionsView;

    /**
     * Listeners are set once per holder and read the adapter position at click time, so they stay
     * correct after the row is rebound to another message.
     */
    public ChatMessageViewHolder(View itemView, ChatAdapter adapter, ChatAdapter.ChatListener listener) {
        super(itemView);
        context = itemView.getContext();
        this.adapter = adapter;
        this.listener = listener;

        this.rootView = itemView;
        this.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getAdapterPosition() is NO_POSITION while the row is being removed or not yet laid out; events
                // are dropped then instead of being sent with an invalid index.
                if (ChatMessageViewHolder.this.listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    ChatMessageViewHolder.this.listener.onMessageEvent(view, getAdapterPosition(), SELECTED_CLICK_EVENT, null);
                }
            }
        });
        this.rootView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (ChatMessageViewHolder.this.listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    ChatMessageViewHolder.this.listener.onMessageEvent(view, getAdapterPosition(), LONG_CLICK_EVENT, null);
                }
                // Returns true even when no event is sent, so the long press is always consumed
                // and no ordinary click follows it.
                return true;
            }
        });

        bubbleContainer = itemView.findViewById(R.id.main_bubble_container);

        nameContainer = itemView.findViewById(R.id.name_container);
        nameText = itemView.findViewById(R.id.name_text);

        avatarView = itemView.findViewById(R.id.avatar_image);

        contentContainer = itemView.findViewById(R.id.content_container);

        statusIcon = itemView.findViewById(R.id.status_icon);
        timeText = itemView.findViewById(R.id.time_text);

        // The reply preview may be absent from the inflated layout, so it is null-checked here and
        // again in bind.
        replyPreview = itemView.findViewById(R.id.reply_preview);
        if (replyPreview != null) {
            replyPreview.setOnViewListener(new ReplyPreviewView.ReplyPreviewListener() {
                @Override
                public void onReplyClick(View view) {
                    if (ChatMessageViewHolder.this.listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        ChatMessageViewHolder.this.listener.onMessageEvent(view, getAdapterPosition(), REPLY_CLICK_EVENT, null);
                    }
                }

                @Override
                public void onAttachmentClick(View view) {

                }
            });
        }

        optionsView = itemView.findViewById(R.id.options_view);
    }

    /**
     * The adapter parameter supplies the stores, connection profile and default avatar used below;
     * the listener field set by the constructor is not touched here.
     */
    public void bind(MessageRowData data, final ChatAdapter adapter) {
        ChatMessage message = data.getMessage();
        ChatRowViewState viewState = data.getViewState();

        // FileMessageViewHolder's bitmap callback reads this tag when a download finishes, so it
        // builds the thumbnail path for whatever message the row shows at that moment.
        itemView.setTag(message);

        Contact contact = null;
        // The contact is fetched only when the name or avatar will be shown. On a miss, the row
        // data and the adapter's entity listener go to the user store's resolve queue, and the
        // placeholder name is shown for now.
        if(viewState.isShowName() || viewState.isShowTime()) {
            contact = adapter.getApplication().getMessageStore().getContactMap(adapter.getConnectionProfile().getTbId()).get(message.getSenderId());
            if(contact == null) {
                adapter.getApplication().getUserStore().enqueueResolve(data, adapter.getEntityListener(), adapter.getConnectionProfile(), message.getSenderId(), Entity.EntityType.Contact, true);
            }
        }

        // Sender name
        if(viewState.isShowName()) {
            nameContainer.setVisibility(View.VISIBLE);

            if(contact != null) {
                nameText.setText(contact.getDisplayName());
            } else {
                nameText.setText(context.getString(R.string.placeholder_username));
            }

            // The margins are changed on the existing params object in place and apply when the
            // name text is next laid out.
            LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams) nameText.getLayoutParams();
            textParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.list_name_extra_left);
            textParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.list_name_extra_right);
        } else {
            nameContainer.setVisibility(View.GONE);
        }

        // Sender avatar
        if(viewState.isShowTime()) {
            avatarView.setVisibility(View.VISIBLE);
            AvatarBinder.Companion.bindAvatar(contact, context, avatarView, adapter.getDefaultAvatar(), context.getResources().getDimensionPixelSize(R.dimen.sender_avatar_size));
        } else {
            avatarView.setVisibility(View.GONE);
        }

        // Content
        if(message instanceof OutgoingMessage) {
            // Outgoing
            final RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Outgoing rows pin the bubble to the parent's right edge and place the content
            // container to its left, aligned to the bottom. New params objects replace whatever an
            // earlier bind or a subclass left on this recycled view.
            contentParams.addRule(RelativeLayout.LEFT_OF, R.id.main_bubble_container);
            contentParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            contentParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.message_extra_margin);

            contentContainer.setLayoutParams(contentParams);
            contentContainer.setGravity(Gravity.RIGHT);

            final RelativeLayout.LayoutParams bubbleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            bubbleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            bubbleParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.message_extra_right);
            bubbleParams.leftMargin = 0;

            bubbleContainer.setLayoutParams(bubbleParams);

            // Options are cleared on every bind, so a recycled row does not keep buttons from a
            // previous message.
            if(optionsView != null) {
                optionsView.removeAllViews();
                optionsView.setVisibility(View.GONE);
            }
        } else {
            // Incoming
            final RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Incoming rows mirror the outgoing layout: the bubble sits on the left and the
            // content to its right. The avatar also gets fixed-size params, pinned to the top with
            // a 2 dp offset.
            contentParams.addRule(RelativeLayout.RIGHT_OF, R.id.main_bubble_container);
            contentParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            contentParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.message_extra_margin);

            contentContainer.setLayoutParams(contentParams);
            contentContainer.setGravity(Gravity.LEFT);

            final RelativeLayout.LayoutParams bubbleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            bubbleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            bubbleParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.incoming_bubble_extra_left);
            bubbleParams.rightMargin = 0;

            bubbleContainer.setLayoutParams(bubbleParams);

            final RelativeLayout.LayoutParams avatarParams = new RelativeLayout.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.sender_avatar_size), context.getResources().getDimensionPixelSize(R.dimen.sender_avatar_size));
            avatarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            avatarParams.topMargin = (int) ViewUtils.dpToPixels(context, 2);
            avatarParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.incoming_avatar_extra_left);
            avatarParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.message_extra_right);

            avatarView.setLayoutParams(avatarParams);

            if(optionsView != null) {
                optionsView.removeAllViews();
                optionsView.setVisibility(View.GONE);
            }
        }

        // Status icon by message status code
        switch(message.getStatus()) {
            // Codes 0 and 7 show a tinted cancel or error icon, but only on outgoing messages. For
            // 1, 4 and 5, an outgoing message shows a double check if read and a single check
            // otherwise. Codes 2 and 8 show a processing icon in either direction, and 3 and 6
            // clear the icon. Any other code leaves the drawable from the previous bind in place.
            case 0:
                if(message instanceof OutgoingMessage) {
                    statusIcon.setImageDrawable(ViewUtils.getTintedDrawable(context.getResources(), R.drawable.ic_cancel_24dp, Color.parseColor("#F44336")));
                } else {
                    statusIcon.setImageDrawable(null);
                }
                break;
            case 1:
            case 4:
            case 5:
                if(message instanceof OutgoingMessage) {
                    if(((OutgoingMessage) message).isRead()) {
                        statusIcon.setImageDrawable(ViewUtils.getTintedDrawableFromContext(context, R.drawable.ic_done_all_24dp, R.color.colorSecondary));
                    } else {
                        statusIcon.setImageDrawable(ViewUtils.getTintedDrawableFromContext(context, R.drawable.ic_checkmark_24dp, R.color.colorSecondary));
                    }
                } else {
                    statusIcon.setImageDrawable(null);
                }
                break;
            case 2:
            case 8:
                statusIcon.setImageDrawable(ViewUtils.getTintedDrawableFromContext(context, R.drawable.ic_processing_24dp, R.color.colorSecondary));
                break;
            case 3:
            case 6:
                statusIcon.setImageDrawable(null);
                break;
            case 7:
                if(message instanceof OutgoingMessage) {
                    statusIcon.setImageDrawable(ViewUtils.getTintedDrawable(context.getResources(), R.drawable.ic_error_24dp, Color.parseColor("#F44336")));
                } else {
                    statusIcon.setImageDrawable(null);
                }
                break;
            default:
                break;
        }
        // The icon view is made visible in every case, so codes that clear the drawable leave an
        // empty slot that still takes up space.
        statusIcon.setVisibility(View.VISIBLE);

        // The pattern gives a 12-hour time with an AM/PM marker, e.g. 3:05 PM in an English
        // locale; a new formatter is created on each bind.
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm aa", Locale.getDefault());
        String currentDateTimeString = sdf.format(message.getTimestamp());
        timeText.setText(currentDateTimeString);

        setSelectedBackground(viewState.isHighlighted());

        // Grouped rows get no top margin, so consecutive messages sit together. Only the last row
        // gets a bottom margin, equal to the normal top one.
        rootView.setPadding(0, context.getResources().getDimensionPixelSize(R.dimen.message_padding_top), 0, context.getResources().getDimensionPixelSize(R.dimen.message_padding_bottom));
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) rootView.getLayoutParams();
        params.topMargin = viewState.isGrouped() ? 0 : context.getResources().getDimensionPixelSize(R.dimen.message_extra_margin_top);
        params.bottomMargin = viewState.isLast() ? context.getResources().getDimensionPixelSize(R.dimen.message_extra_margin_top) : 0;

        if(replyPreview != null) {
            if(message.getContent().getReply() != null) {
                // The stored reply is first turned into a message with
                // CloudContainerImportTask.parseMessage, and that message is what the preview
                // displays.
                replyPreview.showReply(adapter.getApplication(), adapter.getConnectionProfile(), CloudContainerImportTask.parseMessage(adapter.getConnectionProfile(), message.getContent().getReply(), true), false);
            } else {
                replyPreview.hideReply();
            }
        }
    }

    /**
     * Colours the row's root view, not bubbleContainer.
     */
    void setBubbleColor(int color) {
        rootView.setBackgroundColor(color);
    }

    /**
     * A highlighted row gets the rowSelected colour across the whole row; any other row goes
     * transparent.
     */
    void setSelectedBackground(boolean selected) {
        if(selected) {
            setBubbleColor(ContextCompat.getColor(context, R.color.rowSelected));
        } else {
            setBubbleColor(Color.TRANSPARENT);
        }
    }

    /**
     * Returns a (width, height) pair for an image preview. Stored preview dimensions come first;
     * without them the size is read from the local file at path, and otherwise a default height is
     * used. Landscape or square images take maxWidth and portrait ones take maxHeight, and the
     * height keeps the aspect ratio.
     */
    Pair<Integer, Integer> computeImageSize(PushFileMetaData.FileInfo fi, int maxWidth, int maxHeight, String path) {
        // Only w starts with a value, maxHeight; every branch below assigns h.
        int h, w = maxHeight;
        if(fi.getPreviewDimension() != null && fi.getPreviewDimension().width > 0 && fi.getPreviewDimension().height > 0) {
            int width = fi.getPreviewDimension().width;
            int	height = fi.getPreviewDimension().height;

            // Example with maxWidth 300 and maxHeight 200: an 800x600 preview gives w 300 and h
            // 600*300/800 = 225. A 600x800 preview keeps w 200 and gives h 800*200/600 = 266.
            if(width >= height) {
                w = maxWidth;
            }
            h = (int) (height * ((float) w / width));
        } else if(!TextUtils.isEmpty(fi.getPreviewUrl())) {
            // When the preview file is missing, the height is 0 and w stays at maxHeight.
            if (new File(path).exists()) {
                Pair<Integer, Integer> size = FileEncryptor.getImageSize(path, true);

                int width = size.first;
                int height = size.second;

                if(width > 0 && height > 0) {
                    w = width >= height ? maxWidth : maxHeight;
                    h = (int) (height * ((float) w / width));
                } else {
                    // If the size cannot be read, the height falls back to 1.5 times maxHeight,
                    // e.g. 200 gives 300, with w left at maxHeight.
                    h = (int) (maxHeight * 1.5);
                }
            } else {
                h = 0;
            }
        } else {
            // With neither stored dimensions nor a preview URL, the same 1.5 times maxHeight
            // fallback is used.
            h = (int) (maxHeight * 1.5);
        }

        return new Pair<>(w, h);
    }
}
