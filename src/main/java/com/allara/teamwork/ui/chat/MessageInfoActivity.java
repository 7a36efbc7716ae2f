/*
 * Shows a details screen for one chat message. onCreate reads the chat id, group flag, mode flag,
 * a JSON-encoded message key and an optional raw message JSON from the intent, builds the adapter
 * over infoItems, and onStart runs LoadMessageInfoTask once. In state mode, the task loads the
 * message locally, asks the msgState API which members received or read it, and appends "read" and
 * "delivered" sections of contacts plus remaining-count rows to infoItems. In the other mode, it
 * parses the JSON message and marks it read if another member has a state from 2 to 5. The message
 * rows are then inserted at the top on the UI thread, with a new divider decoration that skips the
 * rows collected in pendingItems.
 */
package com.allara.teamwork.ui.chat;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.view.ListDividerDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiHelper;
import unnamed.ApiUrls;
import unnamed.ChatMessageAdapterExt;
import unnamed.ChatMessageRowData;
import unnamed.ChatRowData;
import unnamed.ChatKey;
import unnamed.CloudContainerImportTask;
import unnamed.ConnectionProfile;
import unnamed.Contact;
import unnamed.DateHeaderItem;
import unnamed.DividerRowData;
import unnamed.Entity;
import unnamed.EntityEventDispatcher;
import unnamed.GroupConfig;
import unnamed.BaseAPIResponse;
import unnamed.ChatMessage;
import unnamed.MessageRowData;
import unnamed.OutgoingMessage;
import unnamed.ServiceLocator;
import unnamed.SessionStore;
import unnamed.StatusItem;
import unnamed.UpdatedAtRowData;
import unnamed.UserConfig;

public class MessageInfoActivity extends BaseActivity
{
    /**
     * Intent extra keys read in onCreate. EXTRA_MESSAGE_KEY carries a MessageKey serialized as
     * JSON; EXTRA_MESSAGE_JO carries a message JSON object as a string.
     */
    public static final String EXTRA_CHATSESSION_TBID = "EXTRA_CHATSESSION_TBID";
    public static final String EXTRA_CHATSESSION_IS_GROUP = "EXTRA_CHATSESSION_IS_GROUP";
    public static final String EXTRA_SHOW_MESSAGE_STATE = "EXTRA_SHOW_MESSAGE_STATE";
    public static final String EXTRA_MESSAGE_KEY = "EXTRA_MESSAGE_KEY";
    public static final String EXTRA_MESSAGE_JO = "EXTRA_MESSAGE_JO";

    private ConnectionProfile account;
    private int chatSessionTbid;
    private boolean isGroupChat;
    /**
     * Chooses the loadItems branch. True builds read/delivered lists around the locally stored
     * message; false only renders the message parsed from messageJson.
     */
    private boolean showMessageState;
    private ChatMessage.MessageKey messageKey;
    private JSONObject messageJson;

    private ChatKey chatSession;

    /**
     * Backing list shared with the adapter. The background task appends section rows to it, and
     * showItems later inserts the message rows at index 0. The copy-on-write list is written from
     * the task thread and read on the UI thread.
     */
    private CopyOnWriteArrayList<ChatRowData> infoItems;

    private LinearLayout loadingView;

    private RecyclerView recyclerView;
    private ChatMessageAdapterExt adapter;
    /**
     * Replaced in showItems once the positions without dividers are known. The first instance has
     * an empty position list.
     */
    private ListDividerDecoration itemDecoration;

    private EntityEventDispatcher.EntityListener messageChangeListener = new EntityEventDispatcher.EntityListener()
    {
        @Override
        public void onEntityResolved(final Object entityObj, final Entity newEntity)
        {
            // The refresh is posted to handler3, which was created with the activity, so
            // notifyItemChanged runs on that handler's looper thread.
            handler3.post(new Runnable()
            {
                @Override
                public void run()
                {
                    final ChatRowData item = (ChatRowData) entityObj;

                    int pos = infoItems.indexOf(item);

                    // pos > 0 skips both a row missing from the list (-1) and the row at index 0.
                    if (pos > 0) {
                        adapter.notifyItemChanged(pos);
                    }
                }
            });
        }
    };

    /**
     * Makes onStart load only once per activity instance. Later restarts keep the rows already
     * shown.
     */
    private boolean needsLoad = true;

    private android.os.Handler handler3 = new android.os.Handler();

    /**
     * The spinner is shown only for the first task run.
     */
    private boolean firstLoad = true;

    /**
     * Activity生命周期 *
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //
        //设置上下文
        //
        this.account = SessionStore.getCurrentSessionInfo(getApplicationContext());

        Intent intent = getIntent();

        // -1 when the extra is missing; the ChatKey is still built from it.
        this.chatSessionTbid = intent.getIntExtra(EXTRA_CHATSESSION_TBID, -1);
        this.isGroupChat = intent.getBooleanExtra(EXTRA_CHATSESSION_IS_GROUP, false);
        this.showMessageState = intent.getBooleanExtra(EXTRA_SHOW_MESSAGE_STATE, false);

        String messageKeyStr = intent.getStringExtra(EXTRA_MESSAGE_KEY);
        // The key stays null when the extra is absent. In state mode, that skips both the local
        // lookup and the server query.
        if (!TextUtils.isEmpty(messageKeyStr)) {
            this.messageKey = ServiceLocator.getDataStore().fromJson(messageKeyStr, ChatMessage.MessageKey.class);
        }

        String messageJ = intent.getStringExtra(EXTRA_MESSAGE_JO);
        if (!TextUtils.isEmpty(messageJ)) {
            // A malformed string is only logged and leaves messageJson null, so the JSON mode then
            // adds no rows.
            try {
                this.messageJson = new JSONObject(messageJ);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        this.chatSession = new ChatKey(chatSessionTbid, isGroupChat);

        //
        //设置布局
        //
        setContentView(R.layout.activity_chat_message_info);

        //
        //设置基础数据
        //
        this.infoItems = new CopyOnWriteArrayList<>();
        // The adapter is given infoItems itself, so rows added to that list later become visible
        // after a notify call.
        this.adapter = new ChatMessageAdapterExt(this, account, chatSession, getTeamworkApp(), messageChangeListener, infoItems, null, null);

        getActivityTitle2();

        findLoadingView();
        setupRecyclerView();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if (needsLoad) {
            loadMessageInfo();

            needsLoad = false;
        }
    }

    /**
     * activity helper *
     */
    private void getActivityTitle2()
    {
        ActionBar actionBar = this.getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(getString(R.string.title_activity_chat_message_info));
        }
    }

    private void findLoadingView()
    {
        loadingView = (LinearLayout) findViewById(R.id.loading);
    }

    private void showLoading()
    {
        loadingView.setVisibility(View.VISIBLE);
    }

    private void hideLoading()
    {
        loadingView.setVisibility(View.GONE);
    }

    /**
     * 设置上层recycler view
     */
    private void setupRecyclerView()
    {
        this.recyclerView = (RecyclerView) findViewById(R.id.chat_message_info_list);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.recyclerView.setAdapter(adapter);

        // The last argument lists positions whose divider is left out. It starts empty and is
        // rebuilt in showItems after loading.
        itemDecoration = new ListDividerDecoration(this,
                1,
                getResources().getDimensionPixelSize(R.dimen.default_divider_width),
                R.color.divider_color,
                new ArrayList<Integer>());
        recyclerView.addItemDecoration(itemDecoration);

        //消除item刷新闪烁
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        // Only a SimpleItemAnimator has this switch; any other animator is set back unchanged.
        if (itemAnimator instanceof  SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        recyclerView.setItemAnimator(itemAnimator);
    }

    /**
     * load data
     */
    private void loadMessageInfo()
    {
        LoadMessageInfoTask task = new LoadMessageInfoTask();

        task.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // The Up arrow simply finishes this activity.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * loadItems runs on a background thread and showItems on the UI thread. pendingItems gathers,
     * during loading, the rows whose dividers showItems must hide.
     */
    class LoadMessageInfoTask extends AsyncTask<Void, Void, CopyOnWriteArrayList<ChatRowData>>
    {
        private ArrayList<ChatRowData> pendingItems;

        public LoadMessageInfoTask()
        {
            pendingItems = new ArrayList<>();
        }

        @Override
        protected void onPreExecute()
        {
            if (firstLoad) {
                showLoading();

                firstLoad = false;
            }
        }

        @Override
        protected CopyOnWriteArrayList<ChatRowData> doInBackground(Void... params)
        {
            return loadItems(params);
        }

        @Override
        protected void onPostExecute(CopyOnWriteArrayList<ChatRowData> messageItems)
        {
            showItems(messageItems);
        }

        /**
         * Returns only the message rows (timestamp row, message row, divider). The read/delivered
         * rows go straight into infoItems. Any exception is logged, and the rows gathered before
         * it are returned.
         */
        protected CopyOnWriteArrayList<ChatRowData> loadItems(final Void... params) {
            CopyOnWriteArrayList<ChatRowData> items = new CopyOnWriteArrayList<>();
            ArrayList<Integer> readContactIds = new ArrayList<>();
            ArrayList<Integer> deliveredContactIds = new ArrayList<>();

            try {
                if (showMessageState) {
                    //从本地读取消息
                    ChatMessage message = null;
                    if (messageKey != null) {
                        // The key's message id and sequence select the stored message within this
                        // chat, identified by id and group flag.
                        message = getTeamworkApp().getConversationDb().findMessage(chatSession.getId(), chatSession.isGroup(), messageKey.getMessageId(), messageKey.getSequence());

                        MessageRowData consumeItem = ChatMessageList.createMessageItem(MessageInfoActivity.this, account, message);

                        UpdatedAtRowData createRow = new UpdatedAtRowData(message.getTimestamp());

                        items.add(createRow);
                        items.add(consumeItem);

                        // The divider is also recorded in pendingItems, so no decoration line is
                        // drawn under it.
                        DividerRowData divider = new DividerRowData();
                        items.add(divider);
                        pendingItems.add(divider);
                    }

                    //从服务器获取最新消息状态
                    if (messageKey != null && messageKey.getMessageId() != null) {
                        HashMap<String, String> params2 = new HashMap<>();
                        params2.put("clientType", "1");
                        params2.put("appKey", account.getAppKey());
                        params2.put("token", account.getTokenValue());
                        params2.put("messageId", messageKey.getMessageId().toString());

                        // ApiHelper.post returns the response directly, which is why this call
                        // sits inside doInBackground. A null or unsuccessful response leaves both
                        // id lists empty.
                        BaseAPIResponse response2 = ApiHelper.post(ApiUrls.buildUrl("api/message/msgState"), params2);
                        if (response2 != null && response2.isSuccess()) {
                            JSONObject jsonObj = response2.getData();

                            if (jsonObj != null) {
                                JSONObject data = jsonObj.optJSONObject("data");
                                if (data != null) {
                                    // data maps member id strings to state codes. State 2 goes to
                                    // the delivered list, states 3 to 5 go to the read list, any
                                    // other state is ignored, and the account's own id is skipped.
                                    // For example, {"12":2,"15":4} gives delivered [12] and read
                                    // [15]. A non-numeric key makes parseInt throw, ending the
                                    // load in the catch.
                                    Iterator<String> keys = data.keys();

                                    while (keys.hasNext()) {
                                        String uid = String.valueOf(keys.next());
                                        int personId = Integer.parseInt(uid);
                                        int state = data.optInt(uid);
                                        if (personId != account.getTbId()) {
                                            switch (state) {
                                                case 2:
                                                    deliveredContactIds.add(personId);
                                                    break;
                                                case 3:
                                                case 4:
                                                case 5:
                                                    readContactIds.add(personId);
                                                    break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    UserConfig userConfig = getTeamworkApp().getSessionStore().getUserConfig(account.getTbId());
                    GroupConfig groupConfig = getTeamworkApp().getSessionStore().getGroupConfig(account.getTbId());

                    // Counts the other members who could receive the message: 1 in a one-to-one
                    // chat; otherwise the group member map size, minus one if the account is in
                    // the map. For example, 6 entries including the account gives 5.
                    int memberCount = 1;
                    if (isGroupChat) {
                        //load group members
                        HashMap<Integer, Integer> stateMap = getTeamworkApp().getGroupStore().getGroup(account, groupConfig, chatSessionTbid, true).getMembersList();
                        if (stateMap.containsKey(account.getTbId())) {
                            memberCount = stateMap.size() - 1;
                        } else {
                            memberCount = stateMap.size();
                        }
                    }

                    //read contacts
                    ArrayList<Contact> contacts = getTeamworkApp().getMessageStore().getContacts(account, userConfig, readContactIds, true);
                    // Sorts by display name with String.compareTo, so the order is case-sensitive.
                    Collections.sort(contacts, new Comparator()
                    {
                        public int compareByName(Contact c1, Contact c2)
                        {
                            return c1.getDisplayName().compareTo(c2.getDisplayName());
                        }

                        @Override
                        public int compare(Object o1, Object o2)
                        {
                            return compareByName((Contact) o1, (Contact) o2);
                        }
                    });

                    //read header item
                    DateHeaderItem headerItem = new DateHeaderItem(getString(R.string.message_read), 3);
                    infoItems.add(headerItem);

                    if (contacts.size() > 0) {
                        for (int i = 0; i < contacts.size(); i++) {
                            ChatMessageRowData jr = new ChatMessageRowData(contacts.get(i));
                            infoItems.add(jr);

                            //最后一个人员需要加上未获取到的人数统计
                            if (i == contacts.size() - 1) {
                                // For example, with 5 members and 3 read contacts, a StatusItem of
                                // 2 follows the last contact, and that item's divider is
                                // suppressed. With all 5 read, the last contact is marked selected
                                // and its own divider is suppressed instead.
                                if (memberCount - contacts.size() > 0) {
                                    //设置状态并显示当前用户
                                    StatusItem status = new StatusItem(memberCount - contacts.size(), 3);
                                    jr.setSelected(false);
                                    infoItems.add(status);

                                    pendingItems.add(status);
                                }
                                else {
                                    //显示当前用户,去除下分割线标识
                                    jr.setSelected(true);

                                    pendingItems.add(jr);
                                }
                            }
                        }
                    }
                    else {
                        // No readers: a group shows all memberCount members as remaining, while a
                        // one-to-one chat passes -1.
                        StatusItem status = new StatusItem(isGroupChat ? memberCount : -1, 3);
                        infoItems.add(status);

                        pendingItems.add(status);
                    }

                    //delivered contacts
                    if (readContactIds.size() != memberCount) {
                        ArrayList<Contact> contacts2 = getTeamworkApp().getMessageStore().getContacts(account, userConfig, deliveredContactIds, true);
                        Collections.sort(contacts2, new Comparator()
                        {
                            public int compareByName(Contact c1, Contact c2)
                            {
                                return c1.getDisplayName().compareTo(c2.getDisplayName());
                            }

                            @Override
                            public int compare(Object o1, Object o2)
                            {
                                return compareByName((Contact) o1, (Contact) o2);
                            }
                        });

                        //delivered header item
                        headerItem = new DateHeaderItem(getString(R.string.message_delivered), 2);
                        infoItems.add(headerItem);

                        if (contacts2.size() > 0) {
                            for (int i = 0; i < contacts2.size(); i++) {
                                ChatMessageRowData jr = new ChatMessageRowData(contacts2.get(i));
                                infoItems.add(jr);

                                if (i == contacts2.size() - 1) {
                                    // Members left after both sections. For example, 5 members
                                    // with 1 read and 2 delivered gives a StatusItem of 2.
                                    int count = memberCount - contacts2.size() - contacts.size();
                                    if (count > 0) {
                                        //设置状态并显示当前用户
                                        StatusItem status = new StatusItem(count, 2);
                                        jr.setSelected(false);
                                        infoItems.add(status);

                                        pendingItems.add(status);
                                    }
                                    else {
                                        //显示当前用户,去除下分割线标识
                                        jr.setSelected(true);
                                        pendingItems.add(jr);
                                    }
                                }
                            }
                        }
                        else {
                            // No delivered contacts: a group shows everyone not yet read as
                            // remaining, while a one-to-one chat passes -1.
                            int count = (isGroupChat ? memberCount - contacts.size() : -1);
                            StatusItem status = new StatusItem(count, 2);
                            infoItems.add(status);

                            pendingItems.add(status);
                        }
                    }
                }
                else {
                    //直接根据json解析消息
                    if (messageJson != null) {
                        ChatMessage message = CloudContainerImportTask.parseMessage(account, messageJson, true);

                        //获取消息状态
                        if (message instanceof OutgoingMessage && message.getMessageKey() != null && message.getMessageKey().getMessageId() != null) {
                            HashMap<String, String> params2 = new HashMap<>();
                            params2.put("clientType", "1");
                            params2.put("appKey", account.getAppKey());
                            params2.put("token", account.getTokenValue());
                            params2.put("messageId", message.getMessageKey().getMessageId().toString());

                            BaseAPIResponse response2 = ApiHelper.post(ApiUrls.buildUrl("api/message/msgState"), params2);
                            if (response2 != null && response2.isSuccess()) {
                                JSONObject jsonObj = response2.getData();

                                if (jsonObj != null) {
                                    JSONObject data = jsonObj.optJSONObject("data");
                                    if (data != null) {
                                        Iterator<String> keys = data.keys();

                                        while (keys.hasNext()) {
                                            String uid = String.valueOf(keys.next());
                                            int personId = Integer.parseInt(uid);
                                            int state = data.optInt(uid);
                                            if (personId != account.getTbId()) {
                                                switch (state) {
                                                    case 2:
                                                    case 3:
                                                    case 4:
                                                    case 5:
                                                        ((OutgoingMessage) message).setRead(true);
                                                        break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // The message rows are built after the status check, so the row reflects
                        // the read flag just set.
                        MessageRowData consumeItem = ChatMessageList.createMessageItem(MessageInfoActivity.this, account, message);

                        UpdatedAtRowData createRow = new UpdatedAtRowData(message.getTimestamp());

                        items.add(createRow);
                        items.add(consumeItem);

                        DividerRowData divider = new DividerRowData();
                        items.add(divider);
                        pendingItems.add(divider);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return items;
        }

        /**
         * Runs on the UI thread. An empty result only hides the spinner and leaves the list and
         * decoration as they were.
         */
        protected void showItems(CopyOnWriteArrayList<ChatRowData> messageItems)
        {
            try {
                hideLoading();

                if (messageItems.size() > 0) {
                    //将消息放在最上层
                    infoItems.addAll(0, messageItems);

                    // The old decoration is removed so that two decorations don't stack. Positions
                    // are looked up after the insert at index 0, so indexOf gives each pending
                    // row's final adapter position.
                    recyclerView.removeItemDecoration(itemDecoration);

                    ArrayList<Integer> dividerRemovePos = new ArrayList<>();
                    for (ChatRowData item : pendingItems) {
                        dividerRemovePos.add(infoItems.indexOf(item));
                    }
                    itemDecoration = new ListDividerDecoration(MessageInfoActivity.this,
                            1,
                            getResources().getDimensionPixelSize(R.dimen.default_divider_width),
                            R.color.divider_color,
                            dividerRemovePos);
                    recyclerView.addItemDecoration(itemDecoration);

                    // A whole-list refresh, because rows were both inserted at the top here and
                    // appended earlier by the background task.
                    adapter.notifyDataSetChanged();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
