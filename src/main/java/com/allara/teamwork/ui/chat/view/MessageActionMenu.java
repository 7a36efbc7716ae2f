/*
 * Runs the multi-select actions on chat messages: delete or recall, forward, copy, reply, message
 * details and mark as read, plus a link preview dialog. The chat fragment adds and removes rows in
 * selectedMessages and starts the action mode. ActionModeCallback then shows the menu, sets which
 * items are visible from the current selection, and sends each tap to the matching method with
 * that same live list. Every action ends by finishing the action mode, and onDestroyActionMode
 * then clears highlights and empties the selection. So each action must copy out any data it still
 * needs before it calls finishActionMode.
 */
package com.allara.teamwork.ui.chat.view;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.chat.ChatFragment;
import com.allara.teamwork.ui.chat.MessageInfoActivity;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.AppConfig;
import unnamed.ApiUrls;
import unnamed.ChatRowData;
import unnamed.CounterRowData;
import unnamed.CreatedAtRowData;
import unnamed.ApiHelper;
import unnamed.BaseAPIResponse;
import unnamed.FriendMessage;
import unnamed.IntentHelper;
import unnamed.ChatMessage;
import unnamed.MessageRowData;
import unnamed.OutgoingMessage;
import unnamed.ServiceLocator;
import unnamed.TextMessage;
import unnamed.ViewUtils;

/**
 * 处理消息的操作: 删除/撤回/复制/转发/回复/消息详情.
 * */
public class MessageActionMenu {
    private static final int MAX_FORWARD_COUNT = 5; // 最大转发条数.

    /**
     * Current contextual action mode, or null when none is shown. It is cleared in
     * finishActionMode and in the early returns of the action methods.
     */
    private ActionMode actionMode;
    private ActionModeCallback actionModeCallback;
    /**
     * Shared selection list. The callback passes this exact list to the actions, and
     * onDestroyActionMode clears it.
     */
    private ArrayList<MessageRowData> selectedMessages;
    private ChatFragment chatFragment;
    /**
     * Set true in onPrepareActionMode and false in onDestroyActionMode, so it reports whether the
     * menu has been prepared and not yet destroyed.
     */
    private boolean actionModeActive;

    public MessageActionMenu(ChatFragment chatFragment) {
        this.chatFragment = chatFragment;
        this.selectedMessages = new ArrayList<>();
        initCallback();
    }

    private void initCallback() {
        actionModeCallback = new ActionModeCallback();
    }

    public void startActionMode() {
        // Finishing the previous mode runs onDestroyActionMode, which empties selectedMessages.
        // Add selections after this call, or they are lost.
        finishActionMode();  // 退出上一次操作.
        actionMode = ((BaseActivity) chatFragment.getActivity()).startSupportActionMode(actionModeCallback);
    }

    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    public boolean getActionModeActive() {
        return actionModeActive;
    }

    public void invalidateActionMode() {
        if (actionMode != null) {
            actionMode.invalidate();
        }
    }

    public int getSelectedCount() {
        return selectedMessages.size();
    }

    public boolean isSelected(MessageRowData messageItem) {
        // Membership is decided by List.contains, which uses the rows' equals method.
        return selectedMessages.contains(messageItem);
    }

    public void addSelected(MessageRowData messageItem) {
        selectedMessages.add(messageItem);
    }

    public void removeSelected(ChatRowData chatRowData) {
        selectedMessages.remove(chatRowData);
    }

    /**
     * 点击"删除"菜单后触发.
     *
     * @param messages 被删除的消息.
     * */
    public void showRecallDialog(final ArrayList<MessageRowData> messages) {
        // With nothing selected there is nothing to delete, so the mode is closed and no dialog is
        // shown.
        if (messages.size() == 0) {
            if (actionMode != null) {
                actionMode.finish();
                actionMode = null;
            }
            return;
        }

        AppConfig appConfig = chatFragment.getTeamworkApplication().getSessionStore().getApplicationConfig(chatFragment.getAccount().getTbId());
        String enableRecallValue = appConfig.getConfigValue("enableRecall");
        // Recall is on only when the config value equals "true", ignoring case. A missing or empty
        // value turns it off.
        boolean enableRecall = !TextUtils.isEmpty(enableRecallValue) && enableRecallValue.equalsIgnoreCase("true") ? true : false;
        boolean inLimitTime = false;
        int allowRecallDuration = -1;
        try {
            // A missing or non-numeric value is caught here and leaves the duration at -1. The
            // check below then turns recall off.
            allowRecallDuration = Integer.valueOf(appConfig.getConfigValue("allowRecallDuration"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (enableRecall && allowRecallDuration > 0) {
            // 撤回存在时间限制(单位: 分钟), 需要判定每条消息发送的时间都在限制内, 才支持撤回.
            final long maxRecallTimestamp = allowRecallDuration * 60 * 1000;   // 最大可以撤回的时长(毫秒).
            // Example: allowRecallDuration 2 gives 120000 ms. A message sent 150000 ms ago exceeds
            // that, so the Recall button is not offered for the whole selection.
            long currentTimestamp = System.currentTimeMillis();
            inLimitTime = true;
            for (MessageRowData message : messages) {
                // 收到的消息无法撤回.
                if (message.getMessage() instanceof FriendMessage || message.getMessage().getStatus() == 6) {
                    inLimitTime = false;
                    break;
                }
                if (currentTimestamp - message.getMessage().getTimestamp().getTime() > maxRecallTimestamp) {
                    // 发送的消息不在时间限制内, 禁用撤回.
                    inLimitTime = false;
                    break;
                }
            }
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(chatFragment.getContext())
                .setMessage(chatFragment.getResources().getQuantityString(R.plurals.message_deletes, messages.size(), messages.size()))
                .setPositiveButton(R.string.common_confirm_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteMessages(messages);
                    }
                })
                .setNegativeButton(R.string.action_cancel, null);

        // The Recall button is added only when recall is enabled, the duration is positive and
        // every message passed both checks.
        if (inLimitTime) {   // 可撤回.
            alertDialog.setNeutralButton(chatFragment.getString(R.string.message_detele_type_recall), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Messages with a server id are recalled through the API, and those without
                    // one are only deleted on the device. Both lists are new lists, so clearing
                    // the shared selection in finishActionMode does not empty them.
                    ArrayList<BigInteger> successRecallIds = new ArrayList<>();   // 有服务器ID, 可以撤回.
                    ArrayList<MessageRowData> failureMessageIds = new ArrayList<>();   // 无服务器ID, 直接删除.
                    for (MessageRowData message : messages) {
                        if (message.getMessage().getMessageKey().getMessageId() != null) {
                            successRecallIds.add(message.getMessage().getMessageKey().getMessageId());
                        } else {
                            failureMessageIds.add(message);
                        }
                    }

                    recallMessages(successRecallIds);
                    deleteMessages(failureMessageIds);
                    finishActionMode();
                }
            });

            // The dialog must be shown before its buttons exist, so the width change below comes
            // after show().
            AlertDialog actionDialog = alertDialog.create();
            actionDialog.show();

            // The button bar's minimum width is set to the screen width, converted from dp with
            // dpToPixels. Any failure, such as a parent that is not a LinearLayout, is only
            // printed, and the dialog stays open.
            try {
                // 将按钮栏的最小宽度设为屏幕宽度.
                int screenWidth = (int) ViewUtils.dpToPixels(chatFragment.getContext(), chatFragment.getContext().getResources().getConfiguration().screenWidthDp);
                ((LinearLayout) actionDialog.getButton(DialogInterface.BUTTON_POSITIVE).getParent()).setMinimumWidth(screenWidth);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else { // 不可撤回.
            alertDialog.create().show();
        }
    }

    /**
     * 点击"转发"菜单后触发.
     *
     * @param messages 被转发的消息.
     * */
    public void forwardMessages(ArrayList<MessageRowData> messages) {
        if (messages.size() == 0) {
            if (actionMode != null) {
                actionMode.finish();
                actionMode = null;
            }
            return;
        }

        // Example: six selected messages exceed MAX_FORWARD_COUNT of 5. The dialog reports the
        // limit and the action mode stays open.
        if (messages.size() > MAX_FORWARD_COUNT) {
            // 转发条目过多.
            new AlertDialog.Builder(chatFragment.getContext())
                    .setMessage(chatFragment.getString(R.string.message_forward_exceeds_maximum_num, new Object[] {MAX_FORWARD_COUNT}))
                    .setPositiveButton(R.string.finish_name, null).show();
            return;
        }

        // Keys are collected as the loop runs, but the first failing message returns early, so
        // nothing is forwarded unless every message passes.
        ArrayList<ChatMessage.MessageKey> forwardContentList = new ArrayList<>();
        for (MessageRowData messageItem : messages) {
            ChatMessage message = messageItem.getMessage();
            forwardContentList.add(message.getMessageKey());
            // Status 4 or 5 shows the message_recalled dialog. Any status other than 1 shows a
            // forward-failure dialog, and content type 7 has its own failure dialog.
            if (message.getStatus() == 4 || message.getStatus() == 5) {
                new AlertDialog.Builder(chatFragment.getContext())
                        .setMessage(chatFragment.getString(R.string.message_recalled))
                        .setPositiveButton(R.string.finish_name, null).show();
                return;
            }

            if (message.getStatus() != 1) {
                new AlertDialog.Builder(chatFragment.getContext())
                        .setMessage(chatFragment.getString(R.string.message_forward_fialure))
                        .setPositiveButton(R.string.finish_name, null).show();
                return;
            }

            if (message.getContent().getType() == 7) {
                new AlertDialog.Builder(chatFragment.getContext())
                        .setMessage(chatFragment.getString(R.string.message_forward_fialure_custom_notify))
                        .setPositiveButton(R.string.finish_name, null).show();
                return;
            }
        }

        // The forward screen opens with request code 10 and receives message keys only. The mode
        // is finished after the list is built, so clearing the selection does not affect it.
        IntentHelper.openForward(chatFragment, chatFragment.getConversation(), forwardContentList, 10);
        finishActionMode();
    }

    /**
     * 点击"复制"菜单后触发.
     *
     * @param messages 被复制的消息.
     * */
    public void copyMessages(ArrayList<MessageRowData> messages) {
        ClipboardManager cm = (ClipboardManager) chatFragment.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        StringBuilder stringBuilder = new StringBuilder();
        for (MessageRowData messageItem : messages) {
            // Texts are joined with newlines, so "a" and "b" become "a\nb". A newline is added
            // only once the builder holds text, so an empty first text adds no leading newline.
            if (!TextUtils.isEmpty(stringBuilder.toString())) {
                stringBuilder.append("\n");
            }
            stringBuilder.append(((TextMessage)(messageItem.getMessage().getContent())).getContent());
        }
        ClipData myClip = ClipData.newPlainText("messageToCopy", stringBuilder);
        // The toast appears only when a clipboard service was found, but the action mode is
        // finished either way.
        if (cm != null) {
            cm.setPrimaryClip(myClip);
            Toast.makeText(chatFragment.getContext(), chatFragment.getResources().getQuantityString(R.plurals.message_copy_sucesss, messages.size(), messages.size()), Toast.LENGTH_SHORT).show();
        }
        finishActionMode();
    }

    /**
     * 将收到的消息标记为已读.
     *
     * @param messages 被标记为已读的消息.
     * */
    public void markAsRead(ArrayList<MessageRowData> messages) {
        ArrayList<ChatMessage> messageContentList = new ArrayList<>();
        for (MessageRowData messageItem : messages) {
            // Only unread incoming FriendMessages are marked read and redrawn. Other rows are
            // skipped.
            if (messageItem.getMessage() instanceof FriendMessage) {
                FriendMessage incomingMessage = (FriendMessage) messageItem.getMessage();
                if (!incomingMessage.isRead()) {
                    // 标记为已读, 刷新消息item
                    incomingMessage.setRead(true);
                    messageContentList.add(messageItem.getMessage());
                    chatFragment.refreshItem(messageItem);
                }
            }
        }
        // The collected list is submitted even when no message was unread.
        chatFragment.getTeamworkApplication().getFileSync().submitReadTask(chatFragment.getConversation(), messageContentList);
        finishActionMode();
    }

    /**
     * 点击"回复"菜单后触发.
     *
     * @param messages 被用来回复的消息.
     * */
    public void replyToMessage(ArrayList<MessageRowData> messages) {
        // A reply quotes exactly one message, so any other count closes the mode with no action.
        if (messages.size() != 1) {
            if(actionMode != null) {
                actionMode.finish();
                actionMode = null;
            }
            return;
        }

        ChatMessage message = messages.get(0).getMessage();
        // Only content types 1, 2, 3 and 6 that have a server message id open the quote panel.
        // Every other case shows the quote-error toast. When the panel is null, nothing is shown,
        // but the mode still finishes.
        switch (message.getContentType()) {
            case 1:
            case 2:
            case 3:
            case 6:
                if (message.getMessageId() != null) {
                    if(chatFragment.getQuotePanel() != null) {
                        chatFragment.getQuotePanel().showReply(message);
                    }
                } else {
                    Toast.makeText(chatFragment.getContext(), R.string.common_quote_error, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                Toast.makeText(chatFragment.getContext(), R.string.common_quote_error, Toast.LENGTH_SHORT).show();
        }

        finishActionMode();
    }

    /**
     * 点击"消息详情"菜单后触发.
     *
     * @param messages 获取详情的消息.
     * */
    public void showMessageInfo(ArrayList<MessageRowData> messages) {
        // Details need exactly one message. Any other count just closes the mode.
        if (messages.size() != 1) {
            if (actionMode != null) {
                actionMode.finish();
                actionMode = null;
            }
            return;
        }
        ChatMessage message3 = messages.get(0).getMessage();
        Intent starter = new Intent(chatFragment.getContext(), MessageInfoActivity.class);
        starter.putExtra("EXTRA_CHATSESSION_TBID", chatFragment.getConversation().getId());
        starter.putExtra("EXTRA_CHATSESSION_IS_GROUP", chatFragment.getConversation().isGroup());
        starter.putExtra("EXTRA_SHOW_MESSAGE_STATE", true);
        // The message key goes to MessageInfoActivity as a JSON string, serialized by the data
        // store, together with the conversation id and whether it is a group.
        starter.putExtra("EXTRA_MESSAGE_KEY", ServiceLocator.getDataStore().toJson(message3.getMessageKey()));
        chatFragment.getContext().startActivity(starter);
        finishActionMode();
    }

    /**
     * Shows a link's title, site name and image, when there is one, in a dialog whose open button
     * goes to the link.
     */
    public void showLinkPreview(String title, String siteName, String imageUrl, final String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(chatFragment.getContext())
                .setTitle(title)
                .setMessage(siteName)
                .setPositiveButton(R.string.link_preview_open, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        IntentHelper.openUrlWithScheme(chatFragment.getContext(), url);
                    }
                })
                .setNegativeButton(R.string.action_cancel, null);
        // The image view is added only for a non-empty image URL. adjustViewBounds lets its height
        // follow the loaded image's aspect ratio.
        if (!TextUtils.isEmpty(imageUrl)) {
            ImageView imageView = new ImageView(chatFragment.getContext());
            imageView.setAdjustViewBounds(true);
            ServiceLocator.getImageLoader(chatFragment.getContext()).load(imageUrl).into(imageView);
            builder.setView(imageView);
        }
        builder.show();
    }

    /**
     * 删除消息.
     *
     * @param messages 被删除的消息.
     * */
    private void deleteMessages(ArrayList<MessageRowData> messages) {
        if (messages.size() == 0) {
            return;
        }

        // This is the fragment's own row list, holding timestamp rows and message rows. Index
        // lookups below run against it while rows are removed one by one.
        final CopyOnWriteArrayList<ChatRowData> messagesToDelete = chatFragment.getMessageItems();
        ArrayList<ChatMessage> messagesToDeleteContent = new ArrayList<>();
        int index;

        CounterRowData counterRowData = chatFragment.getLoadingState();
        // The loading counter row is removed first, so it does not sit beside a message during the
        // neighbour checks below.
        if (counterRowData != null) {
            chatFragment.removeMessageItem(counterRowData);
        }

        for (MessageRowData messageItem : messages) {
            // A row that is not found gives -1. The index-1 check then fails, and no timestamp is
            // removed.
            index = messagesToDelete.indexOf(messageItem);
            // 删除消息前一条如果时间戳行，并且是要删除的消息是时间戳下面的第一条, 则把时间戳也删除.
            if (((index - 1) >= 0) && (messagesToDelete.get(index - 1) instanceof CreatedAtRowData)) {
                // 下一条也是时间戳或没有下一条, 删除上一条时间戳.
                if ((index + 1) < messagesToDelete.size()) {
                    // Example with rows [T1, A, T2, B]: deleting A removes T1 because the next row
                    // is a timestamp. Deleting B removes T2 because B is the last row. A timestamp
                    // followed by another message is kept.
                    if ((messagesToDelete.get(index + 1)) instanceof CreatedAtRowData) {
                        chatFragment.removeMessageItem(messagesToDelete.get(index - 1));
                    }
                } else {
                    chatFragment.removeMessageItem(messagesToDelete.get(index - 1));
                }
            }

            // The index is looked up again because removing the timestamp row above may have
            // shifted this message up by one.
            index = messagesToDelete.indexOf(messageItem);
            // 删除消息.
            chatFragment.removeMessageItem(messageItem);
            // The row that moved up into the old index is redrawn only when the removed row was
            // selected and that index is still within range.
            if (messageItem.getViewState().isHighlighted() && index >= 0 && index < messagesToDelete.size()) {
                chatFragment.getMessageAdapter().notifyItemChanged(index);
            }
            // Contents are collected in selection order and handed to the file sync's send task
            // for the conversation once the loop ends.
            messagesToDeleteContent.add(messageItem.getMessage());
        }

        chatFragment.getTeamworkApplication().getFileSync().submitSendTask(chatFragment.getConversation(), messagesToDeleteContent);

        // The mode is finished after the loop. It can clear selectedMessages, which the caller may
        // have passed in as messages.
        finishActionMode();
    }

    /**
     * 撤回消息.
     *
     * @param messages 被撤回的消息.
     * */
    @SuppressLint("StaticFieldLeak")
    private void recallMessages(final ArrayList<BigInteger> messages) {
        // With no server ids there is nothing to send. Messages without ids were already handled
        // by deleteMessages.
        if (messages.size() == 0) {
            return;
        }
        new AsyncTask<Void, Void, BaseAPIResponse>() {
            @Override
            protected BaseAPIResponse doInBackground(Void... voids) {
                HashMap<String, String> params = new HashMap<>();
                params.put("appKey", chatFragment.getAccount().getAppKey());
                params.put("token", chatFragment.getAccount().getTokenValue());
                // Client type is sent as "1". Each id is sent in one comma-joined messageId field.
                params.put("clientType", Integer.toString(1));

                StringBuilder idStringBuilder = new StringBuilder();
                for (int i = 0; i < messages.size(); i++) {
                    if (!TextUtils.isEmpty(idStringBuilder.toString())) {
                        idStringBuilder.append(",");
                    }
                    // Each id is joined with commas, for example "12,34". Every id is written
                    // out in full decimal form.
                    idStringBuilder.append(messages.get(i).toString());
                }
                params.put("messageId", idStringBuilder.toString());
                return ApiHelper.post(ApiUrls.buildUrl("api/message/recall"), params);
            }

            @Override
            protected void onPostExecute(BaseAPIResponse httpResponse) {
                try {
                    // A null response or a successful one shows nothing. A failure with error code
                    // 218 shows the server's own message, and any other failure shows the generic
                    // recall-error text.
                    if (httpResponse != null && !httpResponse.isSuccess()) {
                        if (httpResponse.getError() != null) {
                            if (httpResponse.getError().getMessageCode() != 218) {
                                ((BaseActivity) chatFragment.getActivity()).showSnackbar(chatFragment.getString(R.string.message_recall_error), 0);
                            } else {
                                ((BaseActivity) chatFragment.getActivity()).showSnackbar(httpResponse.getError().getMessage(), 0);
                            }
                        } else {
                            ((BaseActivity) chatFragment.getActivity()).showSnackbar(chatFragment.getString(R.string.message_recall_error), 0);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.execute();
    }

    /**
     * 操作菜单回调.
     * */
    private class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Each menu icon is tinted light green, and an empty white 18sp TextView is set as the
            // custom view to show the selection count.
            mode.getMenuInflater().inflate(R.menu.menu_chat_message_adapter_context, menu);

            menu.findItem(R.id.action_message_delete)
                    .setIcon(ViewUtils.getTintedDrawableFromContext(chatFragment.getContext(), R.drawable.ic_delete_24dp, R.color.light_green));

            menu.findItem(R.id.action_message_forward)
                    .setIcon(ViewUtils.getTintedDrawableFromContext(chatFragment.getContext(), R.drawable.ic_message_forward_24dp, R.color.light_green));

            menu.findItem(R.id.action_message_copy)
                    .setIcon(ViewUtils.getTintedDrawableFromContext(chatFragment.getContext(), R.drawable.ic_copy_24dp, R.color.light_green));

            menu.findItem(R.id.action_message_info)
                    .setIcon(ViewUtils.getTintedDrawableFromContext(chatFragment.getContext(), R.drawable.ic_message_info_24dp, R.color.light_green));

            menu.findItem(R.id.action_message_reply)
                    .setIcon(ViewUtils.getTintedDrawableFromContext(chatFragment.getContext(), R.drawable.ic_message_reply_24dp, R.color.light_green));

            TextView textView = new TextView(chatFragment.getContext());
            textView.setTextSize(18f);
            textView.setTextColor(ContextCompat.getColor(chatFragment.getContext(), R.color.white));
            mode.setCustomView(textView);
            return true;
        }


        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // This runs after creation and again on each invalidateActionMode, so the count and
            // item visibility follow the current selection.
            if (mode.getCustomView() != null) {
                TextView textView = (TextView) mode.getCustomView();
                if (selectedMessages.size() == 0) {
                    textView.setText("");
                } else {
                    textView.setText(Integer.toString(selectedMessages.size()));
                }
            }

            MenuItem replyItem = menu.findItem(R.id.action_message_reply);
            replyItem.setVisible(false);
            // Reply shows only for a single selection. Info also needs that one message to be an
            // OutgoingMessage.
            if (selectedMessages.size() == 1) {
                replyItem.setVisible(true);
            }

            MenuItem infoItem = menu.findItem(R.id.action_message_info);
            infoItem.setVisible(false); // 默认隐藏，规则: 消息详情只支持选择发送的消息.
            if (selectedMessages.size() == 1 && selectedMessages.get(0).getMessage() instanceof OutgoingMessage) {
                infoItem.setVisible(true);
            }

            MenuItem copyItem = menu.findItem(R.id.action_message_copy);
            boolean canBeCopied = true;
            // 规则: 勾选的消息, 有一条不是文本类型，则禁用"复制".
            for (MessageRowData messageItem : selectedMessages) {
                // Copy needs every selected message to have content type 1. An empty selection
                // leaves it visible.
                if (messageItem.getMessage().getContentType() != 1) {
                    canBeCopied = false;
                    break;
                }
            }
            copyItem.setVisible(canBeCopied);

            MenuItem forwardItem = menu.findItem(R.id.action_message_forward);
            boolean isRecallOrRecalling = false;
            // 含有状态为6的消息时, 隐藏回复/详情/复制/转发菜单.
            for (MessageRowData messageItem : selectedMessages) {
                if (messageItem.getMessage().getStatus() == 6) {
                    isRecallOrRecalling = true;
                    break;
                }
            }
            // A status-6 message hides reply, info, copy and forward. Delete stays visible.
            if (isRecallOrRecalling) {
                replyItem.setVisible(false);
                infoItem.setVisible(false);
                copyItem.setVisible(false);
                forwardItem.setVisible(false);
            }

            actionModeActive = true;
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Every handled item receives the live selectedMessages list rather than a copy.
            switch (item.getItemId()) {
                case R.id.action_message_delete:
                    showRecallDialog(selectedMessages);
                    return true;
                case R.id.action_message_forward:
                    forwardMessages(selectedMessages);
                    return true;
                case R.id.action_message_copy:
                    copyMessages(selectedMessages);
                    return true;
                case R.id.action_message_reply:
                    replyToMessage(selectedMessages);
                    return true;
                case R.id.action_message_info:
                    showMessageInfo(selectedMessages);
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionModeActive = false;

            // 清除选中效果.
            if (selectedMessages.size() > 0) {
                for (MessageRowData messageItem : selectedMessages) {
                    messageItem.getViewState().setHighlighted(false);
                    chatFragment.refreshItem(messageItem);
                }
                selectedMessages.clear();
            }
        }
    }
}
