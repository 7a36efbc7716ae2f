/*
 * Maintains the ordered rows behind a chat screen: message rows, date header rows, a flag row at
 * the top while older history remains, and a placeholder row when the conversation is empty. The
 * row list and the key-to-row map come from the caller and are shared with it, so every insert,
 * removal and update here is followed by a notification to the fragment's adapter. History is
 * paged in by HistoryLoader, which reads the conversation database in batches into a newest-first
 * cache and turns a slice of that cache into rows on each call. Live messages, id-based backfills,
 * removals and status changes go through the other public methods. Most methods reach the fragment
 * without a null check, so they are only valid before detach is called.
 */
package com.allara.teamwork.ui.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.allara.teamwork.R;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.AttachmentActions;
import unnamed.AttachmentState;
import unnamed.ApiUrls;
import unnamed.ApiHelper;
import unnamed.ArticleMessage;
import unnamed.AudioState;
import unnamed.ChatRowData;
import unnamed.ChatRowViewState;
import unnamed.ChatKey;
import unnamed.CloudContainerImportTask;
import unnamed.ConnectionProfile;
import unnamed.Conversation;
import unnamed.CreatedAtRowData;
import unnamed.DeviceUtil;
import unnamed.DocumentHelper;
import unnamed.FilePaths;
import unnamed.FlagRowData;
import unnamed.BaseAPIResponse;
import unnamed.FriendMessage;
import unnamed.MediaItem;
import unnamed.ChatMessage;
import unnamed.MessageRowData;
import unnamed.ConversationDatabase;
import unnamed.OutgoingMessage;
import unnamed.PlaceholderRowData;
import unnamed.PushFileMetaData;
import unnamed.PushFileMetaData.FileInfo;
import unnamed.SessionStore;

/**
 * Row index 0 is the oldest row and the last index is the newest, because history pages are
 * prepended while live messages are placed by a backward scan from the end.
 */
public class ChatMessageList
{

    /**
     * The list and map are kept as given rather than copied, so rows added here are the ones the
     * adapter reads. startMessageId is handed to each HistoryLoader, and initState starts an empty
     * cache so the first load counts as the initial one.
     */
    public ChatMessageList(ChatFragment chat, CopyOnWriteArrayList<ChatRowData> items, HashMap<ChatMessage.MessageKey, MessageRowData> itemsMap, ChatMessage.MessageKey startMessageId)
    {
        this.chat = chat;
        this.account = chat.getAccount();
        this.conversation = chat.getConversation();
        this.messageDao = chat.getTeamworkApplication().getConversationDb();

        this.items = items;
        this.itemsByMessageId = itemsMap;
        this.startMessageId = startMessageId;

        initState();
    }

    /**
     * PAGE_SIZE_SMALL is how many cached messages become rows per page. PAGE_SIZE_LARGE is how
     * many messages are read from the database per batch, and it is also passed as the second
     * argument of scrollToPositionDelayed.
     */
    private static final int PAGE_SIZE_SMALL = 40;
    private static final int PAGE_SIZE_LARGE = 200;

    private ChatFragment chat;
    private ConnectionProfile account;
    private ChatKey conversation;
    private ConversationDatabase messageDao;

    /**
     * Shared row list that the adapter renders; this class changes it on the main thread.
     */
    private CopyOnWriteArrayList<ChatRowData> items;
    /**
     * At most one row per message key. addMessage and fetchMissingMessages use it to skip messages
     * already shown, and removals and updates use it to find their rows.
     */
    private HashMap<ChatMessage.MessageKey, MessageRowData> itemsByMessageId;

    /**
     * Messages read from the database, newest first; the last element is the oldest one loaded so
     * far and is the cursor for the next database page.
     */
    private CopyOnWriteArrayList<ChatMessage> messages;

    /**
     * Index in messages of the next message to become a row; it grows by the page's loadCount
     * after each page.
     */
    private int loadOffset;
    private ChatMessage.MessageKey startMessageId;

    /**
     * An empty cache makes the next loadItems call take the initial-load path.
     */
    private void initState()
    {
        messages = new CopyOnWriteArrayList<>();
        loadOffset = 0;
    }

    /**
     * Methods here call into chat without a null check, so nothing should be called on this list
     * after it is detached.
     */
    public void detach()
    {
        chat = null;
    }

    /**
     * Inserts one live message in timestamp order, adds a date header before it when the day
     * changes, and then either marks it as first unread or scrolls to the bottom.
     */
    public void addMessage(ChatMessage msg)
    {
        // A repeated delivery returns here before any side effect, so it sends no read task and
        // plays no sound.
        if (itemsByMessageId.containsKey(msg.getMessageKey()))
        {
            return;
        }

        // Incoming messages other than content type 2 are reported as read and flagged read
        // locally, while type 2 stays unread here. Sounds play only when the in-app sound setting
        // is on, and any message that is not a FriendMessage plays the sent sound.
        if (chat.getTeamworkApplication().isServiceReady())
        {
            if (msg instanceof FriendMessage)
            {
                if (msg.getContentType() != 2)
                {
                    chat.getTeamworkApplication().getFileSync().submitReadForMessage(conversation, msg);
                    ((FriendMessage)msg).setRead(true);
                }

                if (SessionStore.isMessageSettingInAppMessageSound(chat.getContext()))
                {
                    chat.getCacheManager().playReceivedSound();
                }
            }
            else if (SessionStore.isMessageSettingInAppMessageSound(chat.getContext()))
            {
                chat.getCacheManager().playSentSound();
            }
        }

        // Captured before the insert, because adding a row changes whether the list counts as
        // scrolled to the bottom.
        boolean scrolledBottom = chat.isAtBottom();
        MessageRowData newItem = createMessageItem(chat.getContext(), account, msg);

        // If the scan finds no anchor, the message goes to the top of the list.
        int insertPosition = 0;

        if (items.size() > 0)
        {
            // Scans backward from the newest row and stops after the first message with an earlier
            // timestamp, a header of the same day, or the placeholder. The comparison is strict,
            // so a message with an equal timestamp goes above the existing one. For example, with
            // rows [Mon header, Mon 10:00, Tue header, Tue 09:00], a Tue 08:00 message passes Tue
            // 09:00, stops at the Tue header, and is inserted at 3.
            for (int i = items.size() - 1; i >= 0; i--)
            {
                ChatRowData curItem = items.get(i);
                if (curItem instanceof MessageRowData)
                {
                    MessageRowData cur = (MessageRowData)curItem;

                    if (newItem.getMessage().getTimestamp().compareTo(cur.getMessage().getTimestamp()) > 0)
                    {
                        insertPosition = i + 1;
                        break;
                    }
                }
                else if (curItem instanceof CreatedAtRowData)
                {
                    CreatedAtRowData cur = (CreatedAtRowData)curItem;

                    if (isSameDay(newItem.getMessage().getTimestamp(), cur.getDate()))
                    {
                        insertPosition = i + 1;
                        break;
                    }
                }
                else if (curItem instanceof PlaceholderRowData)
                {
                    insertPosition = i + 1;
                    break;
                }
            }
        }

        items.add(insertPosition, newItem);
        itemsByMessageId.put(msg.getMessageKey(), newItem);
        chat.getMessageAdapter().notifyItemInserted(insertPosition);

        // When the row above is a message from another day, a header for the new message's day is
        // inserted at the same index, pushing the message down one. For example, a Tue 00:10
        // message placed right below a Mon 23:50 message gets a Tue header between them. No header
        // is added when the row above is already a header or a placeholder, or when the insert is
        // at index 0.
        if (insertPosition > 0)
        {
            ChatRowData prevItem = items.get(insertPosition - 1);
            if (prevItem instanceof MessageRowData)
            {
                MessageRowData prevRow = (MessageRowData)prevItem;

                if (!isSameDay(msg.getTimestamp(), prevRow.getMessage().getTimestamp()))
                {
                    CreatedAtRowData createdAtRow = new CreatedAtRowData(msg.getTimestamp());

                    items.add(insertPosition, createdAtRow);

                    int createdAtIndex = items.indexOf(createdAtRow);
                    chat.getMessageAdapter().notifyItemInserted(createdAtIndex);
                }
            }
        }

        // An incoming message with status 1 that arrives while the user is scrolled up becomes the
        // first unread mark and updates the unread count. Outgoing messages, and any message that
        // arrives while the list is at the bottom, scroll to the last row instead.
        if (!scrolledBottom && msg instanceof FriendMessage && msg.getStatus() == 1)
        {
            chat.markFirstUnread(msg.getMessageKey());
            chat.showUnreadCount();
        }
        else if (msg instanceof OutgoingMessage || scrolledBottom)
        {
            chat.scrollToPositionDelayed(items.size() - 1, PAGE_SIZE_LARGE);
        }

        // Any loading row the fragment holds is dropped once a message is inserted.
        if (chat.getLoadingState() != null)
        {
            chat.removeMessageItem(chat.getLoadingState());
        }
    }

    /**
     * Asks the server to retrieve one message. When the device is offline it only shows a toast
     * and leaves the status unchanged. Otherwise the row shows status 5 on the main thread, the
     * background step saves the message and posts the request, and onPostExecute either sets
     * status 4 with a failure toast or refreshes the row.
     */
    @SuppressLint("StaticFieldLeak")
    public void retrieveMessage(final MessageRowData item)
    {
        if (!DeviceUtil.isNetworkConnected(chat.getContext()))
        {
            Toast.makeText(chat.getContext(), R.string.dlg_network_not_connected, Toast.LENGTH_SHORT).show();
            return;
        }

        new AsyncTask<Void, Void, BaseAPIResponse>()
        {

            @Override
            protected void onPreExecute()
            {
                item.getMessage().setStatus(5);
                chat.refreshItem(item);
            }

            @Override
            protected BaseAPIResponse doInBackground(Void... params)
            {
                BaseAPIResponse response = null;

                try
                {
                    // Writes the status set in onPreExecute to the database before the network
                    // call.
                    messageDao.updateMessage(conversation, item.getMessage());

                    HashMap<String, String> args = new HashMap<>();
                    // Form fields for the retrieve call: a fixed client type, the account's app
                    // key and token, and the message id as a decimal string.
                    args.put("clientType", "1");
                    args.put("appKey", account.getAppKey());
                    args.put("token", account.getTokenValue());
                    args.put("messageId", item.getMessage().getMessageId().toString());

                    String serviceUrl = ApiUrls.buildUrl("api/message/retrieve");

                    response = ApiHelper.post(serviceUrl, args);
                }
                catch (Exception e)
                {
                    // Any exception leaves response null, which handleResponse treats as a
                    // failure.
                    e.printStackTrace();
                }

                return response;
            }

            @Override
            protected void onPostExecute(BaseAPIResponse response)
            {
                handleResponse(response);
            }

            protected void handleResponse(BaseAPIResponse response)
            {
                try
                {
                    if (response == null || !response.isSuccess())
                    {
                        item.getMessage().setStatus(4);
                        chat.refreshItem(item);

                        Toast.makeText(chat.getContext(), R.string.dlg_retrieve_failed, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The cast relies on createMessageItem giving content type 2 rows an
                    // AudioState.
                    if (item.getMessage().getContentType() == 2)
                    {
                        AudioState viewState = (AudioState)item.getViewState();
                        viewState.setRetrieved(true);
                    }

                    chat.refreshItem(item);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

        }.execute();
    }


    /**
     * Loads, by id, messages that are not yet in the list. The background step looks them up in
     * the database, completes partial ones from the server and reports them as read. onPostExecute
     * then inserts them on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    public void fetchMissingMessages(final List<BigInteger> messageIds)
    {
        new AsyncTask<Void, Void, ArrayList<ChatMessage>>()
        {

            @Override
            protected ArrayList<ChatMessage> doInBackground(Void... params)
            {
                return insertMissingMessages(params);
            }

            @Override
            protected void onPostExecute(ArrayList<ChatMessage> response)
            {
                refreshList(response);
            }

            protected ArrayList<ChatMessage> insertMissingMessages(Void... params)
            {
                try
                {
                    // Ids whose key is already in the map are dropped here so the insert step adds
                    // no duplicate rows.
                    ArrayList<ChatMessage.MessageKey> msgKeys = new ArrayList<>();
                    for (BigInteger msgId : messageIds)
                    {
                        ChatMessage.MessageKey msgKey = ChatMessage.MessageKey.fromId(msgId);
                        if (!itemsByMessageId.containsKey(msgKey))
                        {
                            msgKeys.add(msgKey);
                        }
                    }

                    ArrayList<ChatMessage> completedMessages = messageDao.findMessages(conversation, msgKeys);

                    ArrayList<BigInteger> incompletedMsgIds = new ArrayList<>();
                    for (ChatMessage msg : completedMessages)
                    {
                        // Content type 5 messages are fetched again by id. Each fetched message
                        // replaces its partial copy at the same index, messages the server does
                        // not return stay as they were, and every fetched message is written back
                        // to the database.
                        if (msg.getContentType() == 5)
                        {
                            incompletedMsgIds.add(msg.getMessageId());
                        }
                    }
                    if (incompletedMsgIds.size() > 0)
                    {
                        HashMap<BigInteger, ChatMessage> fetchedMessageMap = CloudContainerImportTask.fetchMessageMapByIds(account, incompletedMsgIds);
                        for (int i = 0; i < completedMessages.size(); i++)
                        {
                            ChatMessage curMsg = completedMessages.get(i);
                            ChatMessage fetchedMsg = fetchedMessageMap.get(curMsg.getMessageId());
                            if (fetchedMsg != null)
                            {
                                completedMessages.set(i, fetchedMsg);
                            }
                        }

                        ArrayList<ChatMessage> fetchedMessages = new ArrayList<>(fetchedMessageMap.values());
                        messageDao.updateMessages(conversation, fetchedMessages);
                    }

                    // Read tasks are submitted only when the service is ready. The whole batch is
                    // reported, but only FriendMessage entries get the local read flag.
                    if (chat.getTeamworkApplication().isServiceReady())
                    {
                        chat.getTeamworkApplication().getFileSync().submitReadTask(conversation, completedMessages);

                        for (ChatMessage msg : completedMessages)
                        {
                            if (msg instanceof FriendMessage)
                            {
                                ((FriendMessage)msg).setRead(true);
                            }
                        }
                    }
                    return completedMessages;
                }
                catch (Exception e)
                {
                    // On any failure the method returns null, so refreshList inserts nothing and
                    // only refreshes the adapter.
                    e.printStackTrace();
                }

                return null;
            }

            protected void refreshList(ArrayList<ChatMessage> completedMessages)
            {
                try
                {
                    // The rows are inserted here, on the main thread, so the list never changes
                    // under a layout. Messages are inserted from the end of the result toward the
                    // start. Each insert returns its position, which becomes the upper bound for
                    // the next backward scan.
                    int insertPosition = items.size() - 1;
                    for (int i = completedMessages == null ? -1 : completedMessages.size() - 1; i >= 0; i--)
                    {
                        ChatMessage msg = completedMessages.get(i);
                        insertPosition = insertItem(insertPosition, msg);
                    }
                    // One full refresh covers every insert, because insertItem notifies nothing
                    // itself.
                    chat.getMessageAdapter().notifyDataSetChanged();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

        }.execute();
    }


    /**
     * Uses the same backward scan as addMessage, but starts at position instead of the list end,
     * adds no date header and sends no adapter notice. It returns the index it used so the caller
     * can bound the next scan. For example, inserting B (11:00) at index 5 and then A (10:00)
     * starting from 5 skips B because 10:00 is not later than 11:00, so A lands above B. An empty
     * list skips the loop and inserts at 0.
     */
    private int insertItem(int position, ChatMessage msg)
    {
        int insertPosition = 0;

        for (int i = position; i >= 0; i--)
        {
            ChatRowData curItem = items.get(i);
            if (curItem instanceof MessageRowData)
            {
                MessageRowData cur = (MessageRowData)curItem;
                if (msg.getTimestamp().compareTo(cur.getMessage().getTimestamp()) > 0)
                {
                    insertPosition = i + 1;
                    break;
                }
            }
            else if (curItem instanceof CreatedAtRowData)
            {
                CreatedAtRowData cur = (CreatedAtRowData)curItem;
                if (isSameDay(cur.getDate(), msg.getTimestamp()))
                {
                    insertPosition = i + 1;
                    break;
                }
            }
            else if (curItem instanceof PlaceholderRowData)
            {
                insertPosition = i + 1;
                break;
            }
        }

        MessageRowData newItem = createMessageItem(chat.getContext(), account, msg);
        items.add(insertPosition, newItem);
        itemsByMessageId.put(msg.getMessageKey(), newItem);

        return insertPosition;
    }

    /**
     * Removes a message's row and any date header that would be left without messages. If the row
     * sits between a header and another header, or between a header and a message from a different
     * day, the header goes. If the row is last and a header is above it, the header also goes. In
     * every other case only the row is removed. Notifications are optional so that batch callers
     * can issue one refresh instead.
     */
    public void removeMessage(ChatMessage msg, boolean refreshList)
    {
        MessageRowData item = itemsByMessageId.get(msg.getMessageKey());
        if (item != null)
        {
            int itemPosition = items.indexOf(item);

            ChatRowData prevRowView = null;
            ChatRowData nextRowView = null;

            if ((itemPosition - 1) >= 0)
            {
                prevRowView = items.get(itemPosition - 1);
            }

            if ((itemPosition + 1) <= (items.size() - 1))
            {
                nextRowView = items.get(itemPosition + 1);
            }

            if (prevRowView != null && nextRowView != null)
            {
                if (prevRowView instanceof CreatedAtRowData)
                {
                    if (nextRowView instanceof CreatedAtRowData)
                    {
                        items.remove(prevRowView);

                        if (refreshList)
                        {
                            chat.getMessageAdapter().notifyItemRemoved(itemPosition - 1);
                        }
                    }
                    else if (nextRowView instanceof MessageRowData)
                    {
                        CreatedAtRowData prevChatRow = (CreatedAtRowData)prevRowView;
                        MessageRowData nextChatRow = (MessageRowData)nextRowView;

                        if (!isSameDay(prevChatRow.getDate(), nextChatRow.getMessage().getTimestamp()))
                        {
                            items.remove(prevRowView);

                            if (refreshList)
                            {
                                chat.getMessageAdapter().notifyItemRemoved(itemPosition - 1);
                            }
                        }
                    }
                }
            }
            else if (prevRowView != null)
            {
                if (prevRowView instanceof CreatedAtRowData)
                {
                    items.remove(prevRowView);

                    if (refreshList)
                    {
                        chat.getMessageAdapter().notifyItemRemoved(itemPosition - 1);
                    }
                }
            }

            // Read again because removing the header above shifted the row up by one.
            itemPosition = items.indexOf(item);

            items.remove(item);
            // Unmapped by the key of the message the row currently holds, which updateMessage may
            // have re-keyed.
            itemsByMessageId.remove(item.getMessage().getMessageKey());

            if (refreshList)
            {
                chat.getMessageAdapter().notifyItemRemoved(itemPosition);
            }
        }
    }

    /**
     * The background step does nothing. All removals run in onPostExecute without per-row notices,
     * followed by a single full refresh. An exception stops the loop partway, but the refresh
     * still runs.
     */
    @SuppressLint("StaticFieldLeak")
    public void removeMessages(final List<ChatMessage> messages)
    {
        new AsyncTask<Void, Void, Void>()
        {

            @Override
            protected Void doInBackground(Void... params)
            {
                return null;
            }

            // The rows and the key map are changed on the main thread, where the adapter and
            // the other list updates read them.
            @Override
            protected void onPostExecute(Void response)
            {
                refreshList(removeAll());
            }

            protected Void removeAll(Void... params)
            {
                try
                {
                    for (ChatMessage msg : messages)
                    {
                        removeMessage(msg, false);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                return null;
            }

            protected void refreshList(Void param)
            {
                try
                {
                    chat.getMessageAdapter().notifyDataSetChanged();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

        }.execute();
    }

    /**
     * Replaces the message in its row. When the direct key lookup misses and the message has both
     * a positive id and a positive sequence, a row stored under the sequence key takes the message
     * and is re-keyed under the id key. For example, a row mapped by sequence 17 that is updated
     * with id 9001 and sequence 17 moves to key fromId(9001), so later lookups by id find it. The
     * adapter is notified only when a row was found and refreshList is set.
     */
    public void updateMessage(ChatMessage msg, boolean refreshList)
    {
        MessageRowData item = itemsByMessageId.get(msg.getMessageKey());
        if (item != null)
        {
            item.setMessage(msg);
        }
        else
        {
            if (msg.getMessageId() != null && msg.getMessageId().compareTo(BigInteger.ZERO) > 0
                    && msg.getSequence() > 0)
            {
                ChatMessage.MessageKey key1 = ChatMessage.MessageKey.fromSequence(msg.getSequence());
                ChatMessage.MessageKey key2 = ChatMessage.MessageKey.fromId(msg.getMessageId());

                item = itemsByMessageId.get(key1);
                if (item != null)
                {
                    item.setMessage(msg);

                    itemsByMessageId.remove(key1);
                    itemsByMessageId.put(key2, item);
                }
            }
        }

        if (item != null && refreshList)
        {
            int itemPosition = items.indexOf(item);
            chat.getMessageAdapter().notifyItemChanged(itemPosition);
        }
    }

    /**
     * Same pattern as removeMessages: every update runs in onPostExecute without per-row notices,
     * followed by one full refresh.
     */
    @SuppressLint("StaticFieldLeak")
    public void updateMessages(final List<ChatMessage> messages)
    {
        new AsyncTask<Void, Void, Void>()
        {

            @Override
            protected Void doInBackground(Void... params)
            {
                return null;
            }

            // The key map is changed on the main thread, where the other list updates read it.
            @Override
            protected void onPostExecute(Void response)
            {
                refreshList(updateAll());
            }

            protected Void updateAll(Void... params)
            {
                try
                {
                    for (ChatMessage msg : messages)
                    {
                        updateMessage(msg, false);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                return null;
            }

            protected void refreshList(Void param)
            {
                try
                {
                    chat.getMessageAdapter().notifyDataSetChanged();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

        }.execute();
    }


    /**
     * Each call runs a new loader, whose per-page fields start fresh. Its background step reads
     * and builds rows, and its main-thread step applies them.
     */
    public void loadHistory()
    {
        HistoryLoader loader = new HistoryLoader(startMessageId);
        loader.execute();
    }

    /**
     * Checks row 0 of the shared list, not the page being built; an empty list gives false.
     */
    private boolean startsWithDateHeader()
    {
        if (items.size() == 0)
        {
            return false;
        }

        return items.get(0) instanceof CreatedAtRowData;
    }

    /**
     * Builds one page of older rows in the background, then prepends it on the main thread. On the
     * first page it also places the unread marker and chooses where to scroll.
     */
    class HistoryLoader extends AsyncTask<Void, Void, ArrayList<ChatRowData>>
    {

        /**
         * -1 means no scroll after the page is applied.
         */
        private int scrollPosition = -1;
        /**
         * Unread count read on the initial load; -1 on later pages.
         */
        private int newCount = -1;
        /**
         * Index into messages of a message to scroll to; it is set to -1 in loadItems.
         */
        private int anchorIndex = -1;
        /**
         * Rows already shown for messages that the initial page builds again, for example ones
         * added live before history arrived. applyItems removes them so no message is shown twice.
         */
        private ArrayList<ChatRowData> staleItems = new ArrayList<>();
        private ChatMessage.MessageKey startId;

        /**
         * Recomputed by loadItems from whether the cache is empty.
         */
        boolean initialLoad = true;

        public HistoryLoader(ChatMessage.MessageKey startMessageId)
        {
            startId = startMessageId;
        }

        @Override
        protected void onPreExecute()
        {

        }

        @Override
        protected ArrayList<ChatRowData> doInBackground(Void... params)
        {
            return loadItems(params);
        }

        @Override
        protected void onPostExecute(ArrayList<ChatRowData> response)
        {
            applyItems(response);
        }

        /**
         * More history exists while some cached messages have no row yet, or while the database
         * holds a message older than the last one cached.
         */
        private boolean needsMoreData()
        {
            return hasCachedMore() || hasNewerInDb();
        }

        /**
         * Queries for one message older than the last cached one, or for the first message when
         * the cache is empty. The local list shadows the cache field only inside this method.
         */
        private boolean hasNewerInDb()
        {
            ChatMessage olderMessage = null;
            if (messages.size() > 0)
            {
                olderMessage = messages.get(messages.size() - 1);
            }

            ArrayList<ChatMessage> messages = messageDao.findOlderPage(conversation, olderMessage, 1);
            return messages.size() > 0;
        }

        private boolean hasCachedMore()
        {
            return loadOffset < messages.size();
        }

        /**
         * When the cache cannot supply the next PAGE_SIZE_SMALL rows, reads another database
         * batch: the first batch on the initial load, or the batch older than the cache's last
         * message later on. It then turns up to loadCount cached messages, starting at loadOffset,
         * into rows ordered oldest first, with date headers between days.
         */
        protected ArrayList<ChatRowData> loadItems(Void... params)
        {
            ArrayList<ChatRowData> rows = new ArrayList<>();

            try
            {
                initialLoad = messages.size() == 0;

                int loadCount = PAGE_SIZE_SMALL;
                if ((loadOffset + PAGE_SIZE_SMALL) > messages.size())
                {
                    ArrayList<ChatMessage> resultMessages;
                    int findCount = PAGE_SIZE_LARGE;

                    if (!initialLoad)
                    {
                        ChatMessage oldestMessage = messages.get(messages.size() - 1);
                        resultMessages = messageDao.findOlderPage(conversation, oldestMessage, findCount);
                    }
                    else
                    {
                        // With no stored messages at all, the loader returns null and applyItems
                        // shows the placeholder.
                        if (!hasNewerInDb())
                        {
                            return null;
                        }

                        anchorIndex = -1;

                        // The unread count is read before the session is reported as read.
                        newCount = messageDao.countUnread(new Conversation(conversation.getId(), conversation.isGroup(), new Date()));

                        chat.getTeamworkApplication().getFileSync().submitReadForSession(conversation);

                        // With anchorIndex at -1 this is the unread count. For example, 250 unread
                        // gives findCount 290 and loadCount 290; 50 unread gives findCount 200 and
                        // loadCount 90; 10 unread keeps 200 and 40. That way all unread messages
                        // plus one normal page fit in the first page.
                        int specialCount = Math.max(anchorIndex, newCount);
                        if (specialCount > 0)
                        {
                            if (specialCount >= PAGE_SIZE_LARGE)
                            {
                                findCount = specialCount + PAGE_SIZE_SMALL;
                            }

                            if (specialCount >= PAGE_SIZE_SMALL)
                            {
                                loadCount = specialCount + PAGE_SIZE_SMALL;
                            }
                        }

                        resultMessages = messageDao.findOlderPage(conversation, null, findCount);
                    }

                    if (resultMessages.size() > 0)
                    {
                        // Content type 5 messages are fetched by id and replaced in place by their
                        // index. Fetched copies are saved to the conversation database, and
                        // unreturned ones stay partial.
                        HashMap<BigInteger, Integer> incompletedIndexMap = new HashMap<>();
                        for (int i = 0; i < resultMessages.size(); i++)
                        {
                            ChatMessage msg = resultMessages.get(i);
                            if (msg.getContentType() == 5)
                            {
                                incompletedIndexMap.put(msg.getMessageId(), i);
                            }
                        }

                        if (incompletedIndexMap.size() > 0)
                        {
                            HashMap<BigInteger, ChatMessage> completedMessageMap = CloudContainerImportTask.fetchMessageMapByIds(account, new ArrayList<>(incompletedIndexMap.keySet()));
                            for (Map.Entry<BigInteger, Integer> incompletedElement : incompletedIndexMap.entrySet())
                            {
                                BigInteger incompletedId = incompletedElement.getKey();
                                Integer incompletedIdx = incompletedElement.getValue();

                                ChatMessage completedMsg = completedMessageMap.get(incompletedId);
                                if (completedMsg != null)
                                {
                                    resultMessages.set(incompletedIdx, completedMsg);
                                }
                            }

                            ArrayList<ChatMessage> imported = new ArrayList<>(completedMessageMap.values());
                            chat.getTeamworkApplication().getConversationDb().updateMessages(conversation, imported);
                        }

                        // Only content types in the database's default set enter the cache. Other
                        // messages never become rows and do not count toward loadOffset.
                        for (ChatMessage msg : resultMessages)
                        {
                            if (!chat.getTeamworkApplication().getConversationDb().defaultTypes().contains(msg.getContentType()))
                            {
                                continue;
                            }

                            messages.add(msg);
                        }
                    }
                }

                // Each row is put at the front of the page, so the page ends with the newest
                // message. When the current message falls on a different day from the newer one
                // before it, a header for the newer day goes in front first. For example, cache
                // [Tue 09:00, Mon 20:00] builds [Mon, Tue header, Tue], and the step below then
                // adds a Mon header at the front.
                for (int i = 0; i < loadCount; i++)
                {
                    int curIndex = loadOffset + i;

                    if (curIndex >= messages.size())
                    {
                        break;
                    }

                    ChatMessage curMessage = messages.get(curIndex);
                    if (curIndex > 0)
                    {
                        ChatMessage prevMessage = messages.get(curIndex - 1);
                        if (!ChatMessageList.isSameDay(curMessage.getTimestamp(), prevMessage.getTimestamp()))
                        {
                            if (!startsWithDateHeader())
                            {
                                rows.add(0, new CreatedAtRowData(prevMessage.getTimestamp()));
                            }
                        }
                    }

                    MessageRowData newItem = createMessageItem(chat.getContext(), account, curMessage);
                    rows.add(0, newItem);

                    // On the initial load, a row already mapped for this key is recorded as stale
                    // before the map entry is replaced with the new row.
                    if (initialLoad)
                    {
                        ChatRowData staleItem = itemsByMessageId.get(newItem.getMessage().getMessageKey());
                        if (staleItem != null)
                        {
                            staleItems.add(staleItem);
                        }
                    }

                    itemsByMessageId.put(curMessage.getMessageKey(), newItem);
                }

                // The page always starts with a header for its oldest message's day. If no rows
                // were built, get(0) throws, the exception is caught, loadOffset is not advanced,
                // and an empty page is returned.
                ChatRowData firstRow = rows.get(0);
                if (firstRow instanceof MessageRowData)
                {
                    rows.add(0, new CreatedAtRowData(((MessageRowData)firstRow).getMessage().getTimestamp()));
                }

                // The offset moves by the full loadCount even when fewer messages remained, after
                // which hasCachedMore is false.
                loadOffset += loadCount;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return rows;
        }

        /**
         * The parameter items is the new page and shadows the field, while
         * ChatMessageList.this.items is the shared list. Scroll positions are computed within the
         * page, which stays valid because the page is inserted at index 0 of the shared list.
         */
        protected void applyItems(ArrayList<ChatRowData> items)
        {
            try
            {
                // The flag row left by the previous page is removed before the page goes in above
                // everything.
                if (ChatMessageList.this.items.size() > 0)
                {
                    ChatRowData firstRow = ChatMessageList.this.items.get(0);
                    if (firstRow instanceof FlagRowData)
                    {
                        ChatMessageList.this.items.remove(0);
                        chat.getMessageAdapter().notifyItemRemoved(0);
                    }
                }

                if (initialLoad)
                {
                    if (staleItems.size() > 0)
                    {
                        for (ChatRowData s : staleItems)
                        {
                            int p = ChatMessageList.this.items.indexOf(s);
                            ChatMessageList.this.items.remove(p);
                            chat.getMessageAdapter().notifyItemRemoved(p);
                        }
                    }

                    int startPosition = 0;
                    if (newCount > 0)
                    {
                        int cnt = 0;
                        // Counts message rows back from the page's end until newCount is reached.
                        // For example, with newCount 3 and page [H, m1, m2, H, m3, m4, m5], the
                        // scan stops at index 4, the loading row goes in above m3, and the scroll
                        // target becomes 5, which is m3. If the page holds fewer messages than
                        // newCount, the scan ends at 0.
                        for (int i = items.size() - 1; i >= 0; i--)
                        {
                            startPosition = i;

                            ChatRowData item = items.get(i);
                            if (item instanceof MessageRowData)
                            {
                                cnt++;
                                if (cnt == newCount)
                                {
                                    break;
                                }
                            }
                        }

                        items.add(startPosition, chat.startLoading(newCount));
                        startPosition++;
                    }

                    if (anchorIndex >= 0)
                    {
                        ChatMessage anchorMessage = messages.get(anchorIndex);
                        MessageRowData anchorItem = itemsByMessageId.get(anchorMessage.getMessageKey());
                        scrollPosition = items.indexOf(anchorItem);
                    }
                    else
                    {
                        if (newCount > 0)
                        {
                            scrollPosition = startPosition;
                        }
                        else
                        {
                            // no rows are returned when the conversation has no stored messages
                            scrollPosition = items != null ? items.size() - 1 : -1;
                        }
                    }
                }

                // A null page, meaning no stored messages, inserts nothing here.
                if (items != null && items.size() > 0)
                {
                    int itemInsertedPosition = 0;

                    ChatMessageList.this.items.addAll(itemInsertedPosition, items);
                    chat.getMessageAdapter().notifyItemRangeInserted(itemInsertedPosition, items.size());
                }

                // The new flag row shifts every row down by one, so a positive scroll target moves
                // with it. A target of 0 is left unchanged and lands on the flag.
                if (needsMoreData())
                {
                    FlagRowData flag = new FlagRowData();
                    ChatMessageList.this.items.add(0, flag);
                    chat.getMessageAdapter().notifyItemInserted(0);
                    if (scrollPosition > 0)
                    {
                        scrollPosition++;
                    }
                }
                else if (ChatMessageList.this.items.size() == 0)
                {
                    PlaceholderRowData flag = new PlaceholderRowData();
                    ChatMessageList.this.items.add(0, flag);
                    chat.getMessageAdapter().notifyItemInserted(0);
                }

                // Only the initial load can set a scroll target, so later pages keep the current
                // scroll position.
                if (scrollPosition >= 0)
                {
                    chat.scrollToPositionDelayed(scrollPosition, PAGE_SIZE_LARGE);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

    }

    /**
     * Compares the calendar year and day of year in the default time zone. For example, 23:59 and
     * 00:01 on the next day differ, and 31 December and 1 January differ by year.
     */
    public static boolean isSameDay(Date date1, Date date2)
    {
        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();
        calendar1.setTime(date1);
        calendar2.setTime(date2);

        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) && calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);
    }


    /**
     * Chooses each row's view state from the message content type. Type 2 gets an AudioState, type
     * 7 depends on the article version, and type 3 depends on its first file. Every other type
     * gets the plain state.
     */
    public static MessageRowData createMessageItem(Context context, ConnectionProfile account, ChatMessage message)
    {
        MessageRowData item;
        switch (message.getContentType())
        {
            case 2:
                item = new MessageRowData(message, new AudioState());
                break;
            case 7:
                // Content type 7 must carry an ArticleMessage. Version 2 articles get a media view
                // state, and all other versions get the plain one.
                ArticleMessage articleContent = (ArticleMessage)message.getContent();
                item = articleContent.getVersion() == 2
                        ? new MessageRowData(message, new MediaItem()) : new MessageRowData(message, new ChatRowViewState());
                break;
            case 3:
                // The cast relies on content type 3 always carrying PushFileMetaData.
                PushFileMetaData metaData = (PushFileMetaData)message.getContent();
                List<FileInfo> files = metaData.getFiles();
                if (files != null && files.size() > 0)
                {
                    FileInfo fileInfo = files.get(0);

                    // Image and vCard files use the plain state. Other files get an
                    // AttachmentState keyed to their expected local path, which is a video path or
                    // a file path with an extension resolved from the content type and URL.
                    if (fileInfo.getContentType().startsWith("image") ||
                            fileInfo.getContentType().startsWith("text/vcard"))
                    {
                        item = new MessageRowData(message, new ChatRowViewState());
                    }
                    else
                    {
                        AttachmentState attachmentState = new AttachmentState();

                        String path;
                        if (fileInfo.getContentType().startsWith("video"))
                        {
                            path = FilePaths.getVideoPath(context.getApplicationContext(), account.getTbId(), message, 0);
                        }
                        else
                        {
                            String extension = DocumentHelper.resolveExtension(fileInfo.getContentType(), fileInfo.getFileUrl());
                            path = FilePaths.getFilePath(context.getApplicationContext(), account.getTbId(), message, extension, 0);
                        }

                        // When the file is on disk, AttachmentActions.fileExists selects Normal or
                        // Completed; a missing file gives Normal.
                        if (new File(path).exists())
                        {
                            if (AttachmentActions.fileExists(path))
                            {
                                attachmentState.setState(AttachmentState.DownloadState.Normal);
                            }
                            else
                            {
                                attachmentState.setState(AttachmentState.DownloadState.Completed);
                            }
                        }
                        else
                        {
                            attachmentState.setState(AttachmentState.DownloadState.Normal);
                        }

                        // Statuses 2, 8 and 3 set Completed regardless of the disk check above.
                        if (message.getStatus() == 2 || message.getStatus() == 8
                                || message.getStatus() == 3)
                        {
                            attachmentState.setState(AttachmentState.DownloadState.Completed);
                        }

                        item = new MessageRowData(message, attachmentState);
                    }
                }
                else
                {
                    item = new MessageRowData(message, new ChatRowViewState());
                }

                break;
            default:
                item = new MessageRowData(message, new ChatRowViewState());
                break;
        }

        return item;
    }

}
