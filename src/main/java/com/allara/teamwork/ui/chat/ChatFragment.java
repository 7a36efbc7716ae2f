package com.allara.teamwork.ui.chat;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.allara.teamwork.R;
import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.BaseFragment;
import com.allara.teamwork.ui.bot.BotActionMenu;
import com.allara.teamwork.ui.bot.BotQuickMenuActionController;
import com.allara.teamwork.ui.chat.view.AttachmentPanel;
import com.allara.teamwork.ui.chat.view.ChatToolbarHeader;
import com.allara.teamwork.ui.chat.view.ConnectionBanner;
import com.allara.teamwork.ui.chat.view.HintView;
import com.allara.teamwork.ui.chat.view.MessageActionMenu;
import com.allara.teamwork.ui.location.CustomPlace;
import com.allara.teamwork.ui.multimedia.ImagePickerItem;
import com.allara.teamwork.ui.multimedia.MediaItem;
import com.allara.teamwork.ui.multimedia.ShareContactDetailActivity;
import com.allara.teamwork.ui.recent.fab.TeamworkEvent;
import com.allara.teamwork.ui.shortcut.ShortcutHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AttachmentBubbleHandler;
import unnamed.AttachmentEventHandler;
import unnamed.AttachmentState;
import unnamed.AudioPlayback;
import unnamed.AudioState;
import unnamed.BaseConnection;
import unnamed.ChatAdapter;
import unnamed.ChatInputPanelController;
import unnamed.ChatKey;
import unnamed.ChatRowData;
import unnamed.CloudStateListener;
import unnamed.ConnectionProfile;
import unnamed.Contact;
import unnamed.ContactItem;
import unnamed.ConversationItemListener;
import unnamed.CounterRowData;
import unnamed.Entity;
import unnamed.EntityEventDispatcher;
import unnamed.FileBubbleEventHandler;
import unnamed.FileDownloadManager;
import unnamed.FileDownloadTask;
import unnamed.Group;
import unnamed.ImageCoverHandler;
import unnamed.ImageGalleryHandler;
import unnamed.IntentHelper;
import unnamed.LinkPreviewHandler;
import unnamed.LocationEventHandler;
import unnamed.MediaBubbleEventHandler;
import unnamed.ChatMessage;
import unnamed.MessageActionHandler;
import unnamed.MessageDeliveryListener;
import unnamed.MessageRowData;
import unnamed.MessageStateManager;
import unnamed.OutgoingMessage;
import unnamed.PermissionHelper;
import unnamed.PermissionKind;
import unnamed.ProgressListener;
import unnamed.ServiceLocator;
import unnamed.SessionStore;
import unnamed.ShareActionHandler;
import unnamed.StateCallback;
import unnamed.StorageUtils;
import unnamed.TextMessage;

/**
 * The chat screen of one group or contact. It creates the parts of the screen (message list and
 * its loader, input panels, attachment panel, voice player and recorder, selection menu,
 * connection banner) and hands them out to each other; it also relays store and connection
 * events for this chat to the list.
 */
public class ChatFragment extends BaseFragment implements ChatAdapter.ChatListener,
        AudioPlayback.PlaybackCallback, MessageDeliveryListener, ConversationItemListener,
        CloudStateListener, AttachmentPanel.AttachmentListener, EntityEventDispatcher.EntityListener,
        StateCallback {

    /**
     * Request codes of the screens and permissions asked for from this chat. 3, 5, 9, 10 and 11
     * are also used by the panels and handlers this fragment hosts.
     */
    private static final int REQUEST_AUDIO_PERMISSION = 1;
    private static final int REQUEST_CONTACTS_PERMISSION = 2;
    private static final int REQUEST_MEDIA = 3;
    private static final int REQUEST_CAPTURE_IMAGE = 4;
    private static final int REQUEST_PICK_CONTACT = 5;
    private static final int REQUEST_CAPTURE_VIDEO = 6;
    private static final int REQUEST_PICK_PLACE = 7;
    private static final int REQUEST_PICK_FILE = 8;
    private static final int REQUEST_VIDEO_EDITOR = 9;
    private static final int REQUEST_FORWARD = 10;
    private static final int REQUEST_OPEN_FILE = 11;
    private static final int REQUEST_CONTACT_CARD = 12;

    private TeamworkApplication app;
    private ConnectionProfile account;
    private Entity chatTarget;
    private ChatKey chat;
    private ChatMessage.MessageKey startMessageId;
    private String searchConstraint;
    private String shareText;

    private final CopyOnWriteArrayList<ChatRowData> messageItems = new CopyOnWriteArrayList<>();
    private final HashMap<ChatMessage.MessageKey, MessageRowData> messageItemsByKey = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ChatAdapter messageAdapter;

    private ChatMessageList messageList;
    private MessageAudioPlayer audioPlayer;
    private AudioSessionManager audioSessionManager;
    private SoundPlayer soundPlayer;
    private MessageActionMenu messageActionMenu;
    private ChatAttachmentSender attachmentSender;
    private AttachmentPanel attachmentPanel;
    private ChatInputPanelController inputPanel;
    private ConnectionBanner connectionBanner;
    private HintView hintView;
    private ChatToolbarHeader toolbarHeader;
    private FrameLayout botActionContainer;
    private BotActionMenu botActionMenu;

    private LinkPreviewHandler linkPreviewHandler;
    private MediaBubbleEventHandler mediaBubbleHandler;
    private ImageGalleryHandler imageGalleryHandler;
    private FileBubbleEventHandler fileBubbleHandler;
    private AttachmentBubbleHandler attachmentBubbleHandler;
    private LocationEventHandler locationHandler;
    private ShareActionHandler shareActionHandler;
    private ImageCoverHandler imageCoverHandler;
    private MessageActionHandler messageActionHandler;
    private AttachmentEventHandler attachmentEventHandler;

    /**
     * The "new messages" separator row, while it is in the list.
     */
    private CounterRowData loadingState;
    /**
     * First message that arrived while the list was scrolled up, and how many have come since.
     */
    private ChatMessage.MessageKey firstUnreadKey;
    private int unreadCount;
    private File captureFile;

    /**
     * Recording time of a voice message being recorded here; reaching the longest allowed
     * recording ends and sends it.
     */
    private final ProgressListener recordingListener = new ProgressListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onProgress(float progress) {
        }

        @Override
        public void onStatusChanged(final int elapsedMs) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (inputPanel != null && getView() != null) {
                        inputPanel.getVoicePanel().updateElapsed(elapsedMs);
                    }
                }
            });
        }

        @Override
        public void onFinish() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (inputPanel != null && getView() != null && audioSessionManager.getCurrent() != null) {
                        audioSessionManager.archiveCurrent();
                        inputPanel.getReplyPreview().hideReply();
                        inputPanel.getReplyPreview().clearReplyMessage();
                        inputPanel.getVoicePanel().showIdleState();
                    }
                }
            });
        }
    };

    /** Downloads of file and video rows, as the application hands them on; the row's state follows. */
    private final FileDownloadManager.DownloadListener2 downloadListener = new FileDownloadManager.DownloadListener2() {
        @Override
        public void onStarted(FileDownloadTask task) {
            onDownloadStateChanged(task, AttachmentState.DownloadState.Downloading);
        }

        @Override
        public void onProgress(FileDownloadTask task) {
            onDownloadStateChanged(task, AttachmentState.DownloadState.Downloading);
        }

        @Override
        public void onPaused(FileDownloadTask task) {
        }

        @Override
        public void onCancelled(FileDownloadTask task) {
            onDownloadStateChanged(task, AttachmentState.DownloadState.Normal);
        }

        @Override
        public void onCompleted(FileDownloadTask task) {
            onDownloadStateChanged(task, AttachmentState.DownloadState.Completed);
        }

        @Override
        public void onFailed(FileDownloadTask task) {
            onDownloadStateChanged(task, AttachmentState.DownloadState.Normal);
        }

        @Override
        public void onRecycled(FileDownloadTask task) {
            onDownloadStateChanged(task, AttachmentState.DownloadState.Normal);
        }
    };

    private void onDownloadStateChanged(final FileDownloadTask task, final AttachmentState.DownloadState state) {
        if (!(task.getTag() instanceof ChatMessage)) {
            return;
        }
        final ChatMessage.MessageKey key = ((ChatMessage) task.getTag()).getMessageKey();
        postToList(() -> {
            MessageRowData row = messageItemsByKey.get(key);
            if (row != null && row.getViewState() instanceof AttachmentState) {
                AttachmentState attachment = (AttachmentState) row.getViewState();
                attachment.setState(state);
                attachment.setTransferred(task.getDownloadedBytes());
                attachment.setSize(task.getTotalBytes());
                refreshItem(row);
            }
        });
    }

    public static ChatFragment newInstance(Entity entity, ChatMessage.MessageKey searchKey, String constraint, String shareText) {
        ChatFragment fragment = new ChatFragment();
        Bundle args = new Bundle();
        args.putBoolean(ChatActivity.EXTRA_IS_GROUP, entity instanceof Group);
        args.putString(ChatActivity.EXTRA_PARTICIPANT, ServiceLocator.getDataStore().toJson(entity));
        if (searchKey != null) {
            args.putString(ChatActivity.EXTRA_SEARCH_MESSAGE_KEY, ServiceLocator.getDataStore().toJson(searchKey));
        }
        args.putString(ChatActivity.EXTRA_SEARCH_CONSTRAINT, constraint);
        args.putString(ChatActivity.EXTRA_SHARE_TEXT, shareText);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        boolean isGroup = args.getBoolean(ChatActivity.EXTRA_IS_GROUP, false);
        String participant = args.getString(ChatActivity.EXTRA_PARTICIPANT);
        if (isGroup) {
            chatTarget = ServiceLocator.getDataStore().fromJson(participant, Group.class);
        } else {
            chatTarget = ServiceLocator.getDataStore().fromJson(participant, Contact.class);
        }
        String searchKey = args.getString(ChatActivity.EXTRA_SEARCH_MESSAGE_KEY);
        if (!TextUtils.isEmpty(searchKey)) {
            startMessageId = ServiceLocator.getDataStore().fromJson(searchKey, ChatMessage.MessageKey.class);
        }
        searchConstraint = args.getString(ChatActivity.EXTRA_SEARCH_CONSTRAINT);
        // The shared text fills the input only once, not again after the screen is recreated.
        if (savedInstanceState == null) {
            shareText = args.getString(ChatActivity.EXTRA_SHARE_TEXT);
        }

        app = getTeamworkApplication();
        account = SessionStore.getCurrentSessionInfo(app.getApplicationContext());
        chat = new ChatKey(chatTarget.getTbId(), isGroup);
        setHasOptionsMenu(true);
    }

    /** The toolbar's attach button opens and closes the attachment panel. */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_chat, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_attach) {
            return super.onOptionsItemSelected(item);
        }
        showMediaPicker();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.chat_message_list);
        layoutManager = new LinearLayoutManager(getContext());
        // A short history sits at the bottom, next to the input, like the newest messages do.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        messageAdapter = new ChatAdapter(getContext(), account, chat, app, this, messageItems, startMessageId, searchConstraint);
        messageAdapter.setListener(this);
        recyclerView.setAdapter(messageAdapter);
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Reaching the bottom shows every new message, so the hint is no longer needed.
                if (unreadCount > 0 && isAtBottom()) {
                    clearUnread();
                }
            }
        });

        messageList = new ChatMessageList(this, messageItems, messageItemsByKey, startMessageId);
        audioPlayer = new MessageAudioPlayer(app, this, account, chat, this);
        audioSessionManager = new AudioSessionManager(app, chat);
        soundPlayer = new SoundPlayer(getContext());
        soundPlayer.loadSounds();
        messageActionMenu = new MessageActionMenu(this);
        attachmentSender = new ChatAttachmentSender(this);

        linkPreviewHandler = new LinkPreviewHandler(this);
        mediaBubbleHandler = new MediaBubbleEventHandler(this);
        imageGalleryHandler = new ImageGalleryHandler(this);
        fileBubbleHandler = new FileBubbleEventHandler(this);
        attachmentBubbleHandler = new AttachmentBubbleHandler(this);
        locationHandler = new LocationEventHandler(this);
        shareActionHandler = new ShareActionHandler(this);
        imageCoverHandler = new ImageCoverHandler(this);
        messageActionHandler = new MessageActionHandler(this);
        attachmentEventHandler = new AttachmentEventHandler(this);

        attachmentPanel = new AttachmentPanel(view);
        attachmentPanel.setListener(this);

        connectionBanner = new ConnectionBanner(view);
        connectionBanner.setListener(new ConnectionBanner.RetryListener() {
            @Override
            public void onRetry() {
                app.restartConnection((BaseActivity) getActivity());
            }
        });

        hintView = new HintView(view);
        hintView.setListener(new HintView.ClickListener() {
            @Override
            public void onHintClick() {
                MessageRowData row = firstUnreadKey != null ? messageItemsByKey.get(firstUnreadKey) : null;
                int position = row != null ? messageItems.indexOf(row) : messageItems.size() - 1;
                if (position >= 0) {
                    recyclerView.scrollToPosition(position);
                }
                clearUnread();
            }
        });

        botActionContainer = view.findViewById(R.id.bot_action_container);

        inputPanel = new ChatInputPanelController(this, view);
        // A group the user is no longer a member of, or one that was deleted, takes no input.
        boolean canSend = !(chatTarget instanceof Group) || isGroupMember((Group) chatTarget);
        inputPanel.setPanelFlag(ChatInputPanelController.PanelType.PANEL_TEXT, canSend);
        inputPanel.setPanelFlag(ChatInputPanelController.PanelType.PANEL_VOICE, canSend);
        inputPanel.setPanelFlag(ChatInputPanelController.PanelType.PANEL_FILE, canSend);
        if (!TextUtils.isEmpty(shareText)) {
            inputPanel.getTextPanel().setText(shareText);
            shareText = null;
        }
        if (inputPanel.getTextPanel().isMentionMode()) {
            inputPanel.getTextPanel().getMentionPopup().loadMentions();
        }
        inputPanel.getFilePanel().loadThumbnails();

        if (toolbarHeader == null) {
            initToolbar();
        }

        messageList.loadHistory();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            app.getMessageSync().addListener(this);
            app.getMessageSync().getStateManager().addCallback(chat, this);
            app.getGroupDb().addListener((ConversationItemListener) this);
            app.getGroupDb().addListener(recordingListener);
            app.getFileSync().addListener(this);
            app.getNotifyHandler().addListener(downloadListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        invoke();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            app.getMessageSync().removeListener(this);
            app.getMessageSync().getStateManager().removeCallback(chat, this);
            app.getGroupDb().removeListener((ConversationItemListener) this);
            app.getGroupDb().removeListener(recordingListener);
            app.getFileSync().removeListener(this);
            app.getNotifyHandler().removeListener(downloadListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        audioPlayer.stop();
        saveDraft();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        messageActionMenu.finishActionMode();
        audioSessionManager.removeCurrent();
        soundPlayer.release();
        messageList.detach();
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Puts the chat's avatar, name and status line into the activity's toolbar.
     */
    public void initToolbar() {
        if (!(getActivity() instanceof BaseActivity)) {
            return;
        }
        Toolbar toolbar = ((BaseActivity) getActivity()).getToolbar();
        if (toolbar == null) {
            return;
        }
        ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
        toolbarHeader = new ChatToolbarHeader(getActivity(), this, toolbar);
        toolbarHeader.setChatInfo(chatTarget);
        toolbarHeader.bindInfo();
        toolbarHeader.hideStatus();
    }

    private void saveDraft() {
        if (inputPanel == null || account == null) {
            return;
        }
        String text = inputPanel.getTextPanel().getInputText().toString();
        TextMessage.Mention mention = inputPanel.getTextPanel().getSelectedMention();
        ChatMessage reply = inputPanel.getReplyPreview().getReplyMessage();
        ChatDraft draft = null;
        if (!TextUtils.isEmpty(text) || reply != null) {
            draft = new ChatDraft(text, mention, reply);
        }
        ServiceLocator.getChatManager().saveDraft(account.getTbId(), chat.getId(), draft);
    }

    // ---- parts handed out to the panels, handlers and the list ----

    public ConnectionProfile getAccount() {
        return account;
    }

    public ChatKey getConversation() {
        return chat;
    }

    public ChatKey getChat() {
        return chat;
    }

    public Entity getChatTarget() {
        return chatTarget;
    }

    public CopyOnWriteArrayList<ChatRowData> getMessageItems() {
        return messageItems;
    }

    public HashMap<ChatMessage.MessageKey, MessageRowData> getMessageItemsByKey() {
        return messageItemsByKey;
    }

    public ChatAdapter getMessageAdapter() {
        return messageAdapter;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    public CounterRowData getLoadingState() {
        return loadingState;
    }

    public MessageAudioPlayer getChatInputHandler() {
        return audioPlayer;
    }

    public AudioSessionManager getChatMenuHelper() {
        return audioSessionManager;
    }

    public SoundPlayer getCacheManager() {
        return soundPlayer;
    }

    public ChatMessageList getMessageListUpdater() {
        return messageList;
    }

    public MessageActionMenu getSelectionPanel() {
        return messageActionMenu;
    }

    public MessageActionMenu getMessageActionMenu() {
        return messageActionMenu;
    }

    public ChatAttachmentSender getImagePickerHandler() {
        return attachmentSender;
    }

    public AttachmentPanel getMediaPickerMenu() {
        return attachmentPanel;
    }

    public ChatInputPanelController getQuotePanel() {
        return inputPanel;
    }

    public TeamworkApplication.SessionState getAppState() {
        return ((BaseActivity) getActivity()).getAppState();
    }

    // ---- list ----

    /**
     * Creates the "new messages" separator for the given count; it stays the loading state until
     * removed.
     */
    public CounterRowData startLoading(int count) {
        loadingState = new CounterRowData(count);
        return loadingState;
    }

    public void refreshItem(MessageRowData item) {
        int position = messageItems.indexOf(item);
        if (position >= 0) {
            messageAdapter.notifyItemChanged(position);
        }
    }

    public void removeMessageItem(ChatRowData item) {
        int position = messageItems.indexOf(item);
        if (position >= 0) {
            messageItems.remove(position);
            messageAdapter.notifyItemRemoved(position);
        }
        if (item instanceof MessageRowData) {
            messageItemsByKey.remove(((MessageRowData) item).getMessage().getMessageKey());
        }
        if (item == loadingState) {
            loadingState = null;
        }
    }

    public void scrollToPositionDelayed(final int position, int delayMillis) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (recyclerView != null && position >= 0 && position < messageAdapter.getItemCount()) {
                    recyclerView.scrollToPosition(position);
                }
            }
        }, delayMillis);
    }

    public boolean isAtBottom() {
        return messageItems.size() == 0 || layoutManager.findLastVisibleItemPosition() >= messageItems.size() - 1;
    }

    public void markFirstUnread(ChatMessage.MessageKey key) {
        if (firstUnreadKey == null) {
            firstUnreadKey = key;
        }
        unreadCount++;
    }

    public void showUnreadCount() {
        hintView.setText(getResources().getQuantityString(R.plurals.chat_new_messages_hint, unreadCount, unreadCount));
        hintView.show();
    }

    private void clearUnread() {
        firstUnreadKey = null;
        unreadCount = 0;
        hintView.hide();
    }

    // ---- input ----

    public void showMediaPicker() {
        if (attachmentPanel.isPanelShown()) {
            attachmentPanel.hide();
        } else {
            if (getActivity() != null && getActivity().getCurrentFocus() != null) {
                hideKeyboard(getActivity().getCurrentFocus());
            }
            attachmentPanel.show();
        }
    }

    public boolean canShowFourthButton() {
        return getQuickMenu() != null;
    }

    /**
     * The bot quick menu a contact may carry in its "quickMenu" property, as a JSON array of
     * actions.
     */
    private JSONArray getQuickMenu() {
        if (!(chatTarget instanceof Contact)) {
            return null;
        }
        HashMap<String, String> properties = ((Contact) chatTarget).getPropertiesMapping();
        String quickMenu = properties != null ? properties.get("quickMenu") : null;
        if (TextUtils.isEmpty(quickMenu)) {
            return null;
        }
        try {
            JSONArray actions = new JSONArray(quickMenu);
            return actions.length() > 0 ? actions : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void showBotActions() {
        JSONArray quickMenu = getQuickMenu();
        if (botActionContainer == null || quickMenu == null) {
            return;
        }
        if (botActionMenu == null) {
            botActionMenu = new BotActionMenu(getActivity(), true);
            botActionMenu.setController(new BotQuickMenuActionController(this, botActionMenu, chat));
            botActionMenu.addPage(quickMenu, getActivity());
            botActionContainer.addView(botActionMenu.getViewFlipper());
        }
        if (getActivity() != null && getActivity().getCurrentFocus() != null) {
            hideKeyboard(getActivity().getCurrentFocus());
        }
        botActionContainer.setVisibility(View.VISIBLE);
    }

    public void hideBotActions() {
        if (botActionContainer != null) {
            botActionContainer.setVisibility(View.GONE);
        }
    }

    public boolean isBotActionShown() {
        return botActionContainer != null && botActionContainer.getVisibility() == View.VISIBLE;
    }

    public boolean isGroupAdmin() {
        if (!(chatTarget instanceof Group) || account == null) {
            return false;
        }
        HashMap<String, String> properties = ((Group) chatTarget).getPropertiesMapping();
        if (properties == null || !properties.containsKey("groupAdminIDs")) {
            return false;
        }
        try {
            JSONArray adminIds = new JSONArray(properties.get("groupAdminIDs"));
            for (int i = 0; i < adminIds.length(); i++) {
                if (adminIds.optInt(i) == account.getTbId()) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean isGroupMember(Group group) {
        if (group.isDeleted() || account == null || group.getMembersList() == null) {
            return false;
        }
        Integer status = group.getMembersList().get(account.getTbId());
        return status != null && status > 0;
    }

    /**
     * Records a sent message as a "conversation" event, which the recent-chat shortcuts are made
     * from.
     */
    public void trackConversationEvent() {
        try {
            JSONObject meta = new JSONObject();
            meta.put("tbId", chat.getId());
            meta.put("isGroup", chat.isGroup());
            app.getActivityHelper().insertEvent(new TeamworkEvent(new Date(), TeamworkEvent.Action.CONVERSATION, chatTarget.getKey(), meta));
            // the launcher's shortcuts are made from these events, read after this one is stored
            ShortcutHelper.INSTANCE.updateShortcuts(app, account);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---- activity relays ----

    public void onConnectionStateChanged(final BaseConnection.ConnectionState state, final Exception error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (connectionBanner != null && state != null) {
                    connectionBanner.updateState(state, error);
                }
            }
        });
    }

    public boolean onTouchDown(MotionEvent event) {
        return false;
    }

    public void onTouchUp(MotionEvent event) {
    }

    public boolean onTouchScroll(MotionEvent event, MotionEvent event1, float distanceX, float distanceY) {
        return false;
    }

    public boolean onTouchFling(MotionEvent event, MotionEvent event1, float velocityX, float velocityY) {
        return false;
    }

    public void onTouchLongPress(MotionEvent event) {
    }

    /**
     * A tap outside the open attachment panel closes it.
     */
    public boolean dispatchTouchOutside(MotionEvent event) {
        if (attachmentPanel != null && attachmentPanel.isPanelShown()) {
            Rect rect = new Rect();
            attachmentPanel.getPanelView().getGlobalVisibleRect(rect);
            if (!rect.contains((int) event.getRawX(), (int) event.getRawY())) {
                attachmentPanel.hide();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onBackPressed() {
        if (attachmentPanel != null && attachmentPanel.isPanelShown()) {
            attachmentPanel.hide();
            return true;
        }
        if (isBotActionShown()) {
            hideBotActions();
            return true;
        }
        if (inputPanel != null && inputPanel.getCurrentPanel() != ChatInputPanelController.PanelType.PANEL_TEXT) {
            inputPanel.switchPanel(ChatInputPanelController.PanelType.PANEL_TEXT, true);
            return true;
        }
        return false;
    }

    // ---- row events from the list ----

    @Override
    public void onTextEvent(View v, int position, String action, Bundle args) {
        linkPreviewHandler.onEvent(v, position, action, args);
    }

    @Override
    public void onAudioEvent(View v, int position, String action, Bundle args) {
        mediaBubbleHandler.onEvent(v, position, action, args);
    }

    @Override
    public void onImageEvent(View v, int position, String action, Bundle args) {
        imageGalleryHandler.onEvent(v, position, action, args);
    }

    @Override
    public void onVideoEvent(View v, int position, String action, Bundle args) {
        fileBubbleHandler.onEvent(v, position, action, args);
    }

    @Override
    public void onFileEvent(View v, int position, String action, Bundle args) {
        attachmentBubbleHandler.onEvent(v, position, action, args);
    }

    @Override
    public void onLocationEvent(View v, int position, String action, Bundle args) {
        locationHandler.onEvent(v, position, action, args);
    }

    @Override
    public void onContactCardEvent(View v, int position, String action, Bundle args) {
        shareActionHandler.onEvent(v, position, action, args);
    }

    @Override
    public void onArticleEvent(View v, int position, String action, Bundle args) {
        imageCoverHandler.onEvent(v, position, action, args);
    }

    @Override
    public void onLoadMoreEvent(View v, int position, String action, Bundle args) {
        messageActionHandler.onEvent(v, position, action, args);
    }

    @Override
    public void onFormEvent(View v, int position, String action, Bundle args) {
        attachmentEventHandler.onEvent(v, position, action, args);
    }

    public void onMessageEvent(View v, int position, String action, Bundle args) {
        messageActionHandler.onEvent(v, position, action, args);
    }

    @Override
    public void onEntityResolved(final Object target, Entity entity) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                int position = messageItems.indexOf(target);
                if (position >= 0 && messageAdapter != null) {
                    messageAdapter.notifyItemChanged(position);
                }
            }
        });
    }

    // ---- messages of this chat arriving from the connection and the store ----

    private void showMessage(final ChatMessage message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (messageList == null || getView() == null) {
                    return;
                }
                if (messageItemsByKey.containsKey(message.getMessageKey())) {
                    messageList.updateMessage(message, true);
                } else {
                    messageList.addMessage(message);
                }
            }
        });
    }

    private void refreshMessage(final ChatMessage message) {
        postToList(() -> messageList.updateMessage(message, true));
    }

    @Override
    public void onMessageDelivered(ChatKey conversation, ChatMessage message, boolean silent) {
        if (chat.equals(conversation)) {
            showMessage(message);
        }
    }

    @Override
    public void onMessageAcknowledged(ChatKey conversation, ChatMessage message, boolean originMessage) {
        if (chat.equals(conversation)) {
            showMessage(message);
        }
    }

    @Override
    public void onMessageSendResult(ChatKey conversation, ChatMessage message) {
        if (chat.equals(conversation)) {
            refreshMessage(message);
        }
    }

    @Override
    public void onItemAdded(ChatKey key, OutgoingMessage message) {
        if (chat.equals(key)) {
            showMessage(message);
        }
    }

    /**
     * An outgoing message dropped from the store (a voice recording that was cancelled or never
     * started) leaves the list; any other one is redrawn.
     */
    @Override
    public void onItemUpdated(ChatKey key, final OutgoingMessage message) {
        if (!chat.equals(key)) {
            return;
        }
        ChatMessage stored = app.getConversationDb().findMessage(chat.getId(), chat.isGroup(), message.getMessageId(), message.getSequence());
        if (stored != null) {
            refreshMessage(message);
        } else {
            postToList(() -> messageList.removeMessage(message, true));
        }
    }

    @Override
    public void onItemRemoved(ChatKey key, OutgoingMessage message) {
        if (chat.equals(key)) {
            refreshMessage(message);
        }
    }

    /** Runs a list update on the main thread, if the list and its view still exist then. */
    private void postToList(final Runnable update) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (messageList != null && getView() != null) {
                    update.run();
                }
            }
        });
    }

    @Override
    public void onStateMapUpdated(HashMap<ChatKey, ArrayList<BigInteger>> stateMap) {
        final ArrayList<BigInteger> ids = stateMap != null ? stateMap.get(chat) : null;
        if (ids == null || ids.size() == 0) {
            return;
        }
        postToList(() -> messageList.fetchMissingMessages(ids));
    }

    @Override
    public void onMessagesRead(ChatKey session, final List<ChatMessage> messages) {
        if (!chat.equals(session) || messages == null) {
            return;
        }
        postToList(() -> messageList.updateMessages(messages));
    }

    @Override
    public void onMessagesDeleted(ChatKey session, final List<ChatMessage> messages) {
        if (!chat.equals(session) || messages == null) {
            return;
        }
        postToList(() -> messageList.removeMessages(messages));
    }

    /**
     * Someone in this chat started or stopped typing or recording; the toolbar status follows.
     */
    @Override
    public void invoke() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (toolbarHeader == null) {
                    return;
                }
                int state = 0;
                try {
                    MessageStateManager stateManager = app.getMessageSync().getStateManager();
                    ConcurrentHashMap<Integer, MessageStateManager.StateEntry> entries = stateManager.getStates().get(chat);
                    if (entries != null) {
                        for (MessageStateManager.StateEntry entry : entries.values()) {
                            state = Math.max(state, entry.getStatus());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (state == 1) {
                    toolbarHeader.setStatus(getString(R.string.chat_status_typing));
                    toolbarHeader.showStatus();
                } else if (state == 2) {
                    toolbarHeader.setStatus(getString(R.string.chat_status_recording));
                    toolbarHeader.showStatus();
                } else {
                    toolbarHeader.hideStatus();
                }
            }
        });
    }

    // ---- voice playback progress ----

    private void updatePlayback(final ChatMessage message, final boolean playing, final int playedSamples,
                                final int totalSamples, final int bytePosition, final boolean finished) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                MessageRowData row = messageItemsByKey.get(message.getMessageKey());
                if (row == null || !(row.getViewState() instanceof AudioState)) {
                    return;
                }
                AudioState state = (AudioState) row.getViewState();
                state.setPlaying(playing);
                if (totalSamples > 0) {
                    state.setDuration(totalSamples);
                }
                state.setPosition(playedSamples);
                state.setBytePosition(bytePosition);
                audioPlayer.setPlaying(playing);
                refreshItem(row);

                // A finished voice message hands over to the next unread one when autoplay is on.
                if (finished && getContext() != null && SessionStore.isMessageSettingAutoplayVoice(getContext())) {
                    ChatMessage next = audioPlayer.findNextVoice(messageItems.indexOf(row));
                    if (next != null) {
                        audioPlayer.playIfIdle(next);
                    }
                }
            }
        });
    }

    @Override
    public void onStarted(ChatMessage message, int playedSamples, int totalSamples, int bytePosition) {
        updatePlayback(message, true, playedSamples, totalSamples, bytePosition, false);
    }

    @Override
    public void onFinished(ChatMessage message) {
        updatePlayback(message, false, 0, 0, 0, true);
    }

    @Override
    public void onPaused(ChatMessage message, int playedSamples, int totalSamples, int bytePosition) {
        updatePlayback(message, false, playedSamples, totalSamples, bytePosition, false);
    }

    @Override
    public void onPositionChanged(ChatMessage message, int playedSamples, int totalSamples, int bytePosition) {
        updatePlayback(message, false, playedSamples, totalSamples, bytePosition, false);
    }

    @Override
    public void onFrameWritten(ChatMessage message, int playedSamples, int totalSamples, int bytePosition) {
        updatePlayback(message, true, playedSamples, totalSamples, bytePosition, false);
    }

    // ---- attachment panel ----

    private String getChatName() {
        return chatTarget instanceof Contact ? ((Contact) chatTarget).getDisplayName() : ((Group) chatTarget).getName();
    }

    @Override
    public void onGalleryClick() {
        attachmentPanel.hide();
        IntentHelper.openAlbumPicker(this, getString(R.string.text_share) + " " + getChatName(), REQUEST_MEDIA);
    }

    @Override
    public void onPhotoClick() {
        attachmentPanel.hide();
        if (PermissionHelper.INSTANCE.checkPermission(this, PermissionKind.Camera, REQUEST_CAPTURE_IMAGE, true)) {
            try {
                captureFile = StorageUtils.createTempImageFile(getContext());
                IntentHelper.captureImage(this, captureFile, REQUEST_CAPTURE_IMAGE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onVideoClick() {
        attachmentPanel.hide();
        if (PermissionHelper.INSTANCE.checkPermission(this, PermissionKind.Camera, REQUEST_CAPTURE_VIDEO, true)) {
            try {
                captureFile = StorageUtils.createTempVideoFile(getContext());
                IntentHelper.captureVideo(this, captureFile, REQUEST_CAPTURE_VIDEO);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onLocationClick() {
        attachmentPanel.hide();
        IntentHelper.pickPlace(this, REQUEST_PICK_PLACE);
    }

    @Override
    public void onContactClick() {
        attachmentPanel.hide();
        if (PermissionHelper.INSTANCE.checkPermission(this, PermissionKind.Contacts, REQUEST_CONTACTS_PERMISSION, true)) {
            IntentHelper.pickContact(this, REQUEST_PICK_CONTACT);
        }
    }

    @Override
    public void onDocumentClick() {
        attachmentPanel.hide();
        IntentHelper.pickFile(this, REQUEST_PICK_FILE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == android.content.pm.PackageManager.PERMISSION_GRANTED;
        }
        if (!granted) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CONTACTS_PERMISSION:
                IntentHelper.pickContact(this, REQUEST_PICK_CONTACT);
                break;
            case REQUEST_CAPTURE_IMAGE:
                onPhotoClick();
                break;
            case REQUEST_CAPTURE_VIDEO:
                onVideoClick();
                break;
            case REQUEST_AUDIO_PERMISSION:
            default:
                break;
        }
    }

    /**
     * The pending reply goes with whatever is sent next, and is cleared from the input.
     */
    private JSONObject takeReply() {
        return inputPanel != null ? inputPanel.getReplyPreview().takeReplyAsJson() : null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_MEDIA:
                if (data != null) {
                    ArrayList<ImagePickerItem> items = data.getParcelableArrayListExtra("EXTRA_IMAGE_PICKER_ITEMS");
                    if (items != null) {
                        attachmentSender.sendMediaItems(items, takeReply());
                    } else {
                        sendEditedVideo(data);
                    }
                }
                break;
            case REQUEST_CAPTURE_IMAGE:
                if (captureFile != null && captureFile.exists()) {
                    ArrayList<ImagePickerItem> items = new ArrayList<>();
                    items.add(new ImagePickerItem(Uri.fromFile(captureFile).toString(), captureFile.getPath(), null, null, false, true));
                    IntentHelper.openImagePreview(this, items, 1, null, REQUEST_MEDIA);
                }
                break;
            case REQUEST_CAPTURE_VIDEO:
                if (captureFile != null && captureFile.exists()) {
                    IntentHelper.openVideoEditor(this, captureFile.getPath(), REQUEST_VIDEO_EDITOR);
                }
                break;
            case REQUEST_PICK_CONTACT:
                if (data != null && data.getData() != null) {
                    exportContactCard(data.getData());
                }
                break;
            case REQUEST_PICK_PLACE:
                if (data != null) {
                    CustomPlace place = data.getParcelableExtra("RESULT_SELECTED_PLACE");
                    if (place != null) {
                        attachmentSender.sendLocation(place.getLatitude(), place.getLongitude(), takeReply());
                    }
                }
                break;
            case REQUEST_PICK_FILE:
                attachmentSender.sendFileUri(data != null ? data.getData() : null, takeReply());
                break;
            case REQUEST_VIDEO_EDITOR:
                if (data != null) {
                    sendEditedVideo(data);
                }
                break;
            case REQUEST_CONTACT_CARD:
                if (data != null) {
                    @SuppressWarnings("unchecked")
                    ArrayList<MediaItem> cards = (ArrayList<MediaItem>) data.getSerializableExtra("EXTRA_CONTACT_MESSAGE_FILE_ITEMS");
                    if (cards != null && cards.size() > 0) {
                        ArrayList<ContactItem> items = new ArrayList<>();
                        for (MediaItem card : cards) {
                            items.add(new ContactItem("text/vcard", card.getPath(), null, card.getPreviewPath(), card.getName(), null));
                        }
                        app.getGroupDb().sendFilesWithExtra(2, chat, items, takeReply());
                    }
                }
                break;
            case REQUEST_FORWARD:
            case REQUEST_OPEN_FILE:
            default:
                break;
        }
    }

    /**
     * Sends the video and preview image the video editor returned; both are needed.
     */
    private void sendEditedVideo(Intent data) {
        String videoPath = data.getStringExtra("EXTRA_RESULT_VIDEO_TEMP_FILE_PATH");
        String previewImagePath = data.getStringExtra("EXTRA_RESULT_VIDEO_TEMP_PREVIEW_FILE_PATH");
        if (!TextUtils.isEmpty(videoPath) && !TextUtils.isEmpty(previewImagePath)) {
            String fileType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("mp4");
            ArrayList<ContactItem> items = new ArrayList<>();
            items.add(new ContactItem(fileType, videoPath, null, previewImagePath, null, null));
            app.getGroupDb().sendFilesWithExtra(1, chat, items, takeReply());
        }
    }

    /**
     * Writes the picked phone contact out as a vCard file off the main thread, then opens the
     * contact card screen on it, whose result is sent as a contact card.
     */
    private void exportContactCard(final Uri contactUri) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                Cursor cursor = null;
                try {
                    cursor = getContext().getContentResolver().query(contactUri,
                            new String[]{ContactsContract.Contacts.LOOKUP_KEY}, null, null, null);
                    if (cursor == null || !cursor.moveToFirst()) {
                        return null;
                    }
                    String lookupKey = cursor.getString(0);
                    Uri vcardUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
                    File file = StorageUtils.createTempContactFile(getContext());
                    InputStream in = getContext().getContentResolver().openInputStream(vcardUri);
                    OutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[4096];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    } finally {
                        in.close();
                        out.close();
                    }
                    return file.getPath();
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            @Override
            protected void onPostExecute(String path) {
                if (path == null || getActivity() == null) {
                    return;
                }
                Intent intent = new Intent(getActivity(), ShareContactDetailActivity.class);
                intent.putExtra("export_mode", true);
                intent.putExtra("IS_FILE_TYPE", true);
                intent.putExtra("dest_path", path);
                startActivityForResult(intent, REQUEST_CONTACT_CARD);
            }
        }.execute();
    }
}
