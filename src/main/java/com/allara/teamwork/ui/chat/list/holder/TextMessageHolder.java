package com.allara.teamwork.ui.chat.list.holder;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.chat.view.mention.MentionSpan;
import com.allara.teamwork.ui.view.BoundedLinearLayout;
import com.allara.teamwork.ui.view.ClickableSpanMovementMethod;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import unnamed.ChatAdapter;
import unnamed.ChatMessage;
import unnamed.ContactManager;
import unnamed.Contact;
import unnamed.DeviceUtil;
import unnamed.GroupManager;
import unnamed.Group;
import unnamed.IntentHelper;
import unnamed.MessageRowData;
import unnamed.OutgoingMessage;
import unnamed.TextMessage;
import unnamed.ViewUtils;

public class TextMessageHolder extends ChatMessageViewHolder {
    public static final String BUBBLE_CLICK_EVENT = "EVENT_BUBBLE_CLICK";
    public static final String LINK_PREVIEW_CLICK_EVENT = "EVENT_LINK_PREVIEW_CLICK";
    private static final int MAX_WIDTH_DP = 480;

    private BoundedLinearLayout bubbleLayout;
    private TextView messageText;
    private TextView timeText2;
    private LinearLayout linkPreviewContainer;
    private View quoteDivider;
    private LinearLayout contentLayout;
    private TextView bodyText;
    private MessageLinkPreviewView linkPreview;

    private int maxWidth = Math.min((int) ViewUtils.dpToPixels(context, (float) MAX_WIDTH_DP),
            (int) ViewUtils.dpToPixels(context, (float) context.getResources().getConfiguration().screenWidthDp) * 2 / 3);

    private MentionSpan.MentionClickListener mentionClickListener = new MentionSpan.MentionClickListener() {
        @Override
        public void onMentionClick(MentionSpan span) {
            switch (span.getMember().getType()) {
                case "user":
                    IntentHelper.openGroupOrContact((BaseActivity) context, adapter.getApplication(),
                            Integer.valueOf(span.getMember().getId()), false, false);
                    break;
                case "group":
                    IntentHelper.openGroupOrContact((BaseActivity) context, adapter.getApplication(),
                            Integer.valueOf(span.getMember().getId()), true, false);
                    break;
            }
        }
    };

    public TextMessageHolder(View itemView, ChatAdapter adapter, ChatAdapter.ChatListener listener) {
        super(itemView, adapter, listener);
        bubbleLayout = (BoundedLinearLayout) itemView.findViewById(R.id.bubble);
        messageText = (TextView) itemView.findViewById(R.id.messageTV);
        timeText2 = (TextView) itemView.findViewById(R.id.time_tv1);
        linkPreviewContainer = (LinearLayout) itemView.findViewById(R.id.messagell);
        quoteDivider = itemView.findViewById(R.id.messagemview);
        contentLayout = (LinearLayout) itemView.findViewById(R.id.message_ll);
        bodyText = (TextView) itemView.findViewById(R.id.body);
        bodyText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && TextMessageHolder.this.listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    TextMessageHolder.this.listener.onTextEvent(v, getAdapterPosition(), BUBBLE_CLICK_EVENT, null);
                }
            }
        });

        if (DeviceUtil.getSdkVersion() >= Build.VERSION_CODES.KITKAT) {
            messageText.setMovementMethod(LinkMovementMethod.getInstance());
            bodyText.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            messageText.setMovementMethod(new ClickableSpanMovementMethod());
            bodyText.setMovementMethod(new ClickableSpanMovementMethod());
        }

        linkPreview = (MessageLinkPreviewView) itemView.findViewById(R.id.link_preview);
        linkPreview.setOnViewListener(new MessageLinkPreviewView.OnPreviewClickListener() {
            @Override
            public void onClick(View view) {
                if (TextMessageHolder.this.listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    TextMessageHolder.this.listener.onTextEvent(view, getAdapterPosition(), LINK_PREVIEW_CLICK_EVENT, null);
                }
            }
        });
    }

    @Override
    public void bind(MessageRowData messageRowData, ChatAdapter adapter) {
        super.bind(messageRowData, adapter);
        Drawable bubbleDrawable;
        ChatMessage message = messageRowData.getMessage();
        TextMessage messageContent = (TextMessage) message.getContent();

        if (message instanceof OutgoingMessage) {
            bubbleDrawable = ViewUtils.getTintedDrawableFromContext(context, R.drawable.shape_bubble, R.color.background_bubble_out_light);
            TextViewCompat.setTextAppearance(bodyText, R.style.BubbleMessageText_Dark);
        } else {
            bubbleDrawable = ViewUtils.getTintedDrawableFromContext(context, R.drawable.shape_bubble, R.color.background_bubble_in_light);
            TextViewCompat.setTextAppearance(bodyText, R.style.BubbleMessageText);
        }
        int padding = (int) ViewUtils.dpToPixels(context, 10);
        int paddingVer = (int) ViewUtils.dpToPixels(context, 10);

        bubbleLayout.setPadding(padding, paddingVer, padding, paddingVer);

        bodyText.setText(messageContent.getContent());
        Linkify.addLinks(bodyText, Linkify.ALL);

        if (messageContent.getMention() != null && messageContent.getMention().getNotify() != null) {
            SpannableStringBuilder stringBuilder = formatMentions(context, messageContent.getMention().getNotify(),
                    adapter.getConnectionProfile().getTbId(), adapter.getApplication().getMessageStore(),
                    adapter.getApplication().getGroupStore(), true, mentionClickListener);

            stringBuilder.append(":");
            messageText.setText(stringBuilder);

            messageText.setVisibility(View.VISIBLE);
            quoteDivider.setVisibility(View.VISIBLE);
            int quotePaddingHorizontal = (int) ViewUtils.dpToPixels(context, 5);
            int quotePaddingVertical = (int) ViewUtils.dpToPixels(context, 10);

            linkPreviewContainer.setBackgroundColor(Color.WHITE);
            contentLayout.setPadding(quotePaddingHorizontal, quotePaddingVertical, quotePaddingHorizontal, quotePaddingVertical);

            String time = new SimpleDateFormat("dd/MM/yyyy, hh:mm aa", Locale.getDefault())
                    .format(new Date(messageContent.getMention().getTime()));
            timeText2.setText(time);
            timeText2.setVisibility(View.VISIBLE);
            if (messageContent.getContent().length() > stringBuilder.length()) {
                linkPreviewContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                linkPreviewContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            Linkify.addLinks(messageText, Linkify.ALL);
        } else {
            messageText.setVisibility(View.GONE);
            quoteDivider.setVisibility(View.GONE);
            linkPreviewContainer.setBackgroundColor(Color.TRANSPARENT);
            contentLayout.setPadding(0, 0, 0, 0);
            timeText2.setVisibility(View.GONE);
        }

        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(bodyText.getText());
        if (messageContent.getMention() != null) {
            stringBuilder = applyMentionSpans(stringBuilder, messageContent.getMention(), adapter.getConnectionProfile().getTbId(),
                    adapter.getApplication().getMessageStore(), adapter.getApplication().getGroupStore(), true,
                    mentionClickListener);
        }

        if (adapter.getMessageKey() != null &&
                adapter.getMessageKey().equals(message.getMessageKey()) &&
                !TextUtils.isEmpty(adapter.getUserName())) {
            if (messageRowData.getViewState().isHighlighted()) {
                setSelectedBackground(true);
            } else {
                setBubbleColor(ContextCompat.getColor(context, R.color.colorAccent));
            }

            stringBuilder = ViewUtils.highlightWithBackgroundColor(adapter.getUserName(), stringBuilder,
                    ContextCompat.getColor(context, R.color.highlight_color));
        }
        bodyText.setText(stringBuilder);

        ViewUtils.setBackgroundCompat(bubbleLayout, bubbleDrawable);
        bubbleLayout.setBound(maxWidth, 0);

        if (messageContent.getLinkPreview() != null) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) linkPreview.getLayoutParams();
            int width = maxWidth - padding * 2;
            if (messageContent.getMention() != null && messageContent.getMention().getNotify() != null) {
                width = maxWidth - padding * 2 - padding * 2;
            }
            layoutParams.width = width;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            linkPreview.bind(width, adapter.getConnectionProfile(), message, messageContent.getLinkPreview());
        } else {
            linkPreview.clear();
        }

        if (replyPreview != null && messageContent.getReply() != null) {
            bodyText.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(bodyText.getMeasuredWidth(), View.MeasureSpec.UNSPECIFIED));
            replyPreview.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(replyPreview.getMeasuredWidth(), View.MeasureSpec.EXACTLY));

            int actualWidth = bodyText.getMeasuredWidth();
            int replyPreviewWidth = replyPreview.getMeasuredWidth();
            LinearLayout.LayoutParams replyPreviewParams = (LinearLayout.LayoutParams) replyPreview.getLayoutParams();
            if (actualWidth > replyPreviewWidth) {
                replyPreviewParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                replyPreviewParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                replyPreviewParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                replyPreviewParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        }
    }

    public static SpannableStringBuilder formatMentions(Context context, TextMessage.Mention.Notify notify,
                                                        int accId, ContactManager contactManager, GroupManager groupManager,
                                                        boolean applySpan, MentionSpan.MentionClickListener clickListener) {
        String senderMention;
        if (notify.getSenderId() == accId) {
            senderMention = "@" + context.getString(R.string.common_yourself);
        } else {
            Contact sender = contactManager.getContactMap(accId).get(notify.getSenderId());
            if (sender != null) {
                senderMention = "@" + sender.getDisplayName();
            } else {
                senderMention = "@" + (!TextUtils.isEmpty(notify.getSenderName()) ? notify.getSenderName() : "unknown");
            }
        }

        String recipientMention;
        if (notify.getReceiverId() == accId) {
            recipientMention = "@" + context.getString(R.string.common_yourself);
        } else {
            Contact recipient = contactManager.getContactMap(accId).get(notify.getReceiverId());
            if (recipient != null) {
                recipientMention = "@" + recipient.getDisplayName();
            } else {
                recipientMention = "@" + (!TextUtils.isEmpty(notify.getReceiverName()) ? notify.getReceiverName() : "unknown");
            }
        }

        String groupName;
        Group group = groupManager.findGroup(accId, notify.getGroupId());
        if (group != null) {
            groupName = "#" + group.getName();
        } else {
            groupName = "#" + (!TextUtils.isEmpty(notify.getGroupName()) ? notify.getGroupName() : "unknown");
        }

        String notifyContent = context.getString(R.string.chat_mentions_notify_content, senderMention, recipientMention, groupName);
        SpannableStringBuilder spannableString = new SpannableStringBuilder(notifyContent);
        if (applySpan) {
            int senderMentionStart = notifyContent.indexOf(senderMention);
            spannableString.setSpan(
                    new MentionSpan(new TextMessage.Mention.Span(
                            Integer.toString(notify.getSenderId()), "user",
                            senderMention, senderMentionStart), clickListener),
                    senderMentionStart, senderMentionStart + senderMention.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            int recipientMentionStart = notifyContent.indexOf(recipientMention);
            spannableString.setSpan(
                    new MentionSpan(new TextMessage.Mention.Span(
                            Integer.toString(notify.getReceiverId()), "user",
                            recipientMention, recipientMentionStart), clickListener),
                    recipientMentionStart, recipientMentionStart + recipientMention.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            int groupMentionStart = notifyContent.indexOf(groupName);
            spannableString.setSpan(
                    new MentionSpan(new TextMessage.Mention.Span(
                            Integer.toString(notify.getGroupId()), "group",
                            groupName, groupMentionStart), clickListener),
                    groupMentionStart, groupMentionStart + groupName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }

    /**
     * 更新 mentions 显示的名字为最新的名字
     */
    public static SpannableStringBuilder applyMentionSpans(SpannableStringBuilder content,
                                                           TextMessage.Mention mentionMeta, int accId,
                                                           ContactManager contactManager, GroupManager groupManager,
                                                           boolean applySpans, MentionSpan.MentionClickListener clickListener) {
        SpannableStringBuilder spannableString = new SpannableStringBuilder(content);
        ArrayList<TextMessage.Mention.Span> spans = mentionMeta.getSpans();
        if (spans == null || spans.size() <= 0) {
            return spannableString;
        }
        for (int i = spans.size() - 1; i >= 0; --i) {
            TextMessage.Mention.Span span = spans.get(i);
            String mentionText = span.getDisplayText();
            switch (span.getType()) {
                case "user":
                    Contact user = contactManager.getContactMap(accId).get(Integer.valueOf(span.getId()));
                    if (user != null) {
                        mentionText = "@" + user.getDisplayName();
                    }
                    break;
                case "group":
                    Group group = groupManager.findGroup(accId, Integer.valueOf(span.getId()));
                    if (group != null) {
                        mentionText = "#" + group.getName();
                    }
                    break;
            }

            try {
                spannableString.replace(span.getStartIndex(), span.getStartIndex() + span.getDisplayText().length(), mentionText);
                if (applySpans) {
                    spannableString.setSpan(new MentionSpan(span, clickListener), span.getStartIndex(), span.getStartIndex() + mentionText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return spannableString;
    }
}
