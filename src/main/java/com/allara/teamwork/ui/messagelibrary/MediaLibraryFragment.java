/*
 * Shows a chat's image and video attachments in a grid under month headers, loaded from the
 * conversation database by LoadMediaTask. The first resume starts the task, which pages through
 * messages with a cursor, keeps those whose first file is an image or video, adds a TextItem when
 * the month changes, registers header positions with the spacing decoration and appends the rows
 * on the main thread. A click opens the attachment, or in the activity's selection mode toggles
 * selection as a long click does. From onStart to onStop the fragment is registered with
 * MessageLibraryActivity as a MediaCallback for refreshes and deletions.
 */
package com.allara.teamwork.ui.messagelibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseFragment;
import com.allara.teamwork.ui.multimedia.ImagePickerItem;

import java.io.File;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import unnamed.AttachmentActions;
import unnamed.PushFileMetaData;
import unnamed.ChatItem;
import unnamed.ChatKey;
import unnamed.FilePaths;
import unnamed.FileUtil;
import unnamed.IntentHelper;
import unnamed.ItemSelectionListener;
import unnamed.MediaCallback;
import unnamed.MessageLibraryItem;
import unnamed.ChatMessage;
import unnamed.ServiceLocator;
import unnamed.SessionStore;
import unnamed.ConnectionProfile;
import unnamed.SpacingItemDecoration;
import unnamed.StorageUtils;
import unnamed.TextItem;
import unnamed.ViewUtils;

public class MediaLibraryFragment extends BaseFragment implements MediaCallback {

    /**
     * Key used both in the creation arguments and in the saved instance state, so onCreate reads
     * the ChatKey from either place.
     */
    public final static String EXTRA_CHAT_SESSION = "EXTRA_CHATSESSION";

    public static MediaLibraryFragment newInstance(ChatKey chatSession) {
        MediaLibraryFragment fragment = new MediaLibraryFragment();

        Bundle args = new Bundle();
        // The ChatKey is stored in the arguments as a string and turned back into a ChatKey in
        // onCreate().
        args.putString(EXTRA_CHAT_SESSION, ServiceLocator.getDataStore().toJson(chatSession));
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Created with the looper of the thread that constructs the fragment; onItemDeleted posts its
     * list changes through it.
     */
    private Handler handler = new Handler();
    private ChatKey chatSession;
    private ConnectionProfile session;
    /**
     * The same list object is handed to the adapter, so appending here in appendItems changes the
     * adapter's data directly.
     */
    private ArrayList<ChatItem> items;

    private RecyclerView recyclerView;
    private SpacingItemDecoration spacingDecoration;
    private MediaLibraryAdapter adapter;
    private ItemSelectionListener listener;
    private GridLayoutManager layoutManager;

    private View emptyView;
    private ImageView emptyImage;
    private TextView emptyText;

    /**
     * A page shorter than this ends the paging loop in LoadMediaTask.
     */
    private static final int PAGE_SIZE = 40;

    /**
     * Paging cursor passed to findPageWithTypes; null before the first page. It survives between
     * tasks, so a later LoadMediaTask continues after the last message already read instead of
     * starting over.
     */
    private ChatMessage lastLoadedMessage;
    /**
     * True from onPreExecute until appendItems finishes; the scroll listener will not start
     * another load while it is set.
     */
    private boolean loading;
    private boolean firstLoad = true;
    /**
     * Set after each page in doInBackground to whether the page was full, and read by the scroll
     * listener and updateEmptyState.
     */
    private boolean hasMore = false;

    private static final int REQUEST_RELOAD = 0;
    private static final int REQUEST_CLEAR_CACHE = 1;
    private static final int REQUEST_OPEN_MESSAGE = 2;

    @Override
    public void onAttach(Context context) {
        try {
            // The host must implement ItemSelectionListener; otherwise a ClassCastException naming
            // the context is thrown before super.onAttach runs.
            listener = (ItemSelectionListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnLibraryItemSelectedListener");
        }

        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recyclerview, container, false);

        setupRecyclerView(rootView);
        setupEmptyView(rootView);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A saved state wins over the arguments; when neither holds a non-empty string,
        // chatSession stays null.
        if (savedInstanceState != null) {
            String chatItemString = savedInstanceState.getString(EXTRA_CHAT_SESSION);
            if (!TextUtils.isEmpty(chatItemString)) {
                chatSession = ServiceLocator.getDataStore().fromJson(chatItemString, ChatKey.class);
            }
        } else {
            Bundle args = getArguments();
            // Expects creation through newInstance: without arguments getArguments() returns null
            // and this line throws.
            String chatItemString = args.getString(EXTRA_CHAT_SESSION);
            if (!TextUtils.isEmpty(chatItemString)) {
                chatSession = ServiceLocator.getDataStore().fromJson(chatItemString, ChatKey.class);
            }
        }

        session = SessionStore.getCurrentSessionInfo(getContext().getApplicationContext());

        items = new ArrayList<>();
        adapter = new MediaLibraryAdapter(getContext(), session, items);

        adapter.setOnItemActionListener(new MediaLibraryAdapter.OnItemActionListener() {

            @Override
            public void onItemClick(int position) {
                ChatItem chatItem = adapter.getItem(position);

                if (chatItem instanceof MessageLibraryItem) {
                    MessageLibraryItem item = (MessageLibraryItem) chatItem;

                    // In selection mode a click toggles the selection instead of opening the item
                    if (getActivity() instanceof MessageLibraryActivity) {
                        if (((MessageLibraryActivity) getActivity()).getActivityTitle2()) {
                            // The downloaded flag serves as the selection mark; the row is rebound
                            // and the activity's listener is told about the change.
                            item.setDownloaded(!item.getDownloaded());
                            adapter.notifyItemChanged(position);
                            listener.onItemSelected(item);
                            return;
                        }
                    }

                    ChatMessage message = item.getMessage();
                    // Media items are built only from messages whose content was cast to
                    // PushFileMetaData during loading, so this cast matches what LoadMediaTask
                    // stored.
                    PushFileMetaData content = (PushFileMetaData) message.getContent();
                    ArrayList<PushFileMetaData.FileInfo> parts = content.getFiles();

                    if (parts != null && parts.size() > 0) {
                        // Only the first file's content type decides the path: when it is an
                        // image, every file of the message goes into the preview list, each with
                        // its own local path from its index i.
                        if (parts.get(0).getContentType().startsWith("image")) {
                            ArrayList<ImagePickerItem> images = new ArrayList<>();
                            for (int i = 0; i < parts.size(); i++) {
                                PushFileMetaData.FileInfo part = parts.get(i);

                                String fileLocalPath = FilePaths.getImagePath(getActivity(), session.getTbId(), message, i);
                                ImagePickerItem image = new ImagePickerItem(part.getFileUrl(), fileLocalPath, part.getFileUrl(), fileLocalPath, true, false);
                                images.add(image);
                            }

                            Bundle bundle = new Bundle();
                            bundle.putInt("EXTRA_CHAT_SESSION_TBID", message.getLocalId());
                            bundle.putBoolean("EXTRA_CHAT_SESSION_IS_GROUP", message.isPinned());
                            bundle.putString("EXTRA_MESSAGE_ID", message.getMessageId().toString());

                            IntentHelper.openImagePreview(MediaLibraryFragment.this, images, 0, bundle, -1);
                        } else {
                            // Any other first-file type, video included, is opened through
                            // AttachmentActions instead of the image preview.
                            AttachmentActions.openFileItem(MediaLibraryFragment.this, session.getTbId(), message, 0, 1);
                        }
                    }
                }
            }

            @Override
            public void onItemLongClick(int position) {
                ChatItem chatItem = adapter.getItem(position);

                if (chatItem instanceof MessageLibraryItem) {
                    MessageLibraryItem item = (MessageLibraryItem) chatItem;

                    // A long click toggles selection whether or not the activity is in selection
                    // mode.
                    item.setDownloaded(!item.getDownloaded());
                    adapter.notifyItemChanged(position);
                    listener.onItemSelected(item);
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the ChatKey under the same key that onCreate reads back.
        outState.putString(EXTRA_CHAT_SESSION, ServiceLocator.getDataStore().toJson(chatSession));
    }

    @Override
    public void onStart() {
        // The cast requires the host to be a MessageLibraryActivity, a stronger condition than the
        // ItemSelectionListener check in onAttach; removeListener in onStop undoes this
        // registration.
        super.onStart();
        ((MessageLibraryActivity) getActivity()).addListener(this);
    }

    @Override
    public void onReady() {

    }

    @Override
    public void onResume() {
        super.onResume();

        // Loads only on the first resume; later resumes just recheck the empty state, and more
        // data comes from scrolling or a reload request.
        if (firstLoad) {
            loadMessages();
            firstLoad = false;
        }

        updateEmptyState();
    }

    @Override
    public void onStop() {
        super.onStop();
        ((MessageLibraryActivity) getActivity()).removeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSearchStateChanged() {

    }

    private void setupRecyclerView(View rootView) {
        // Column count is the screen width in pixels divided by the grid cell size, floored and at
        // least 1. For example, 1080 pixels over a 300-pixel cell gives 3.6, floored to 3; a cell
        // wider than the screen still gives 1.
        int numColumns = Math.max(1, (int) Math.floor(ViewUtils.dpToPixels(getContext(), getResources().getConfiguration().screenWidthDp) / getResources().getDimensionPixelSize(R.dimen.media_library_grid_size)));

        recyclerView = rootView.findViewById(R.id.recycler_view);

        layoutManager = new GridLayoutManager(getActivity(), numColumns);
        // Month headers span the full row
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Rows of view type 0 span the whole row; all others take a single column.
                return adapter.getItemViewType(position) == 0 ? layoutManager.getSpanCount() : 1;
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();

        // Turning off change animations lets notifyItemChanged, used for selection toggles, rebind
        // a cell in place without a cross-fade.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        recyclerView.setItemAnimator(itemAnimator);

        // The decoration is told the column count here; header positions are added to it while
        // LoadMediaTask builds the list.
        spacingDecoration = new SpacingItemDecoration(numColumns, getResources().getDimensionPixelSize(R.dimen.media_library_grid_spacing), true);
        recyclerView.addItemDecoration(spacingDecoration);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Another load starts only when the last row is fully visible, the previous page
                // was full and no task is running.
                if (isLastItemVisible() && hasMore && !loading) {
                    loadMessages();
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
    }

    private boolean isLastItemVisible() {
        // With an empty adapter both sides are -1, since findLastCompletelyVisibleItemPosition
        // returns RecyclerView.NO_POSITION when nothing is shown, so an empty list counts as
        // scrolled to the end.
        int lastItem = layoutManager.findLastCompletelyVisibleItemPosition();
        int lastItemPosition = adapter.getItemCount() - 1;
        return (lastItem == lastItemPosition);
    }

    private void setupEmptyView(View rootView) {
        emptyView = rootView.findViewById(R.id.empty);
        emptyImage = rootView.findViewById(R.id.empty_image);
        emptyText = rootView.findViewById(R.id.empty_text);

        emptyImage.setImageDrawable(ViewUtils.getTintedDrawableFromContext(getContext(), R.drawable.ic_cloud_circle_white_48dp, R.color.gray_light));
        emptyText.setText(R.string.label_empty_message_library);
    }

    private void updateEmptyState() {
        // While hasMore is true the grid stays visible even with no rows yet, so the empty message
        // appears only when loading found nothing.
        if (hasMore || items.size() > 0) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    private void loadMessages() {
        // Each call creates a new task; AsyncTask.execute runs tasks one after another on its
        // default serial executor, so two loads never read pages at the same time.
        new LoadMediaTask().execute();
    }

    class LoadMediaTask extends AsyncTask<Void, Integer, ArrayList<ChatItem>> {
        @Override
        protected ArrayList<ChatItem> doInBackground(Void... voids) {
            ArrayList<ChatItem> newItems = new ArrayList<>();

            try {
                ArrayList<Integer> types = new ArrayList<>();
                types.add(3);

                // Pages through the messages, keeping only image and video attachments
                // and inserting a header whenever the month changes
                do {
                    ArrayList<ChatMessage> mediaMessages = getTeamworkApplication().getConversationDb().findPageWithTypes(chatSession, types, lastLoadedMessage, PAGE_SIZE);
                    if (mediaMessages.size() > 0) {
                        // The cursor moves past the whole page even when the filter below drops
                        // every message, so skipped pages are not read again.
                        lastLoadedMessage = mediaMessages.get(mediaMessages.size() - 1);

                        ArrayList<ChatMessage> messages = new ArrayList<>();
                        for (ChatMessage message : mediaMessages) {
                            PushFileMetaData content = (PushFileMetaData) message.getContent();
                            // A message counts as media only when it has at least one file and the
                            // first file's content type starts with image or video.
                            if (content.getFiles() != null && content.getFiles().size() > 0
                                    && (content.getFiles().get(0).getContentType().startsWith("image")
                                    || content.getFiles().get(0).getContentType().startsWith("video"))) {
                                messages.add(message);
                            }
                        }

                        if (messages.size() > 0) {
                            // The very first header is collected with the new items, and position 0
                            // is registered with the spacing decoration.
                            if (items.size() == 0 && newItems.size() == 0) {
                                ChatMessage message = messages.get(0);
                                newItems.add(new TextItem(formatDate(getContext(), message.getTimestamp())));
                                spacingDecoration.addHeaderPosition(0);
                            }

                            for (int j = 0; j < messages.size(); j++) {
                                ChatMessage message = messages.get(j);

                                // The first kept message of a page is compared with the item just
                                // before it, either the last one built in this task or the last
                                // one already shown. On the very first page that item is the
                                // header just added at position 0, a TextItem, so no second header
                                // is inserted.
                                if (j == 0) {
                                    if (items.size() + newItems.size() > 0) {
                                        ChatItem previousItem = newItems.size() > 0 ? newItems.get(newItems.size() - 1) : items.get(items.size() - 1);
                                        if (previousItem instanceof MessageLibraryItem) {
                                            Calendar cal1 = Calendar.getInstance();
                                            cal1.setTime(((MessageLibraryItem) previousItem).getMessage().getTimestamp());
                                            Calendar cal2 = Calendar.getInstance();
                                            cal2.setTime(messages.get(j).getTimestamp());

                                            if (cal2.get(Calendar.MONTH) != cal1.get(Calendar.MONTH)) {
                                                newItems.add(new TextItem(formatDate(getContext(), message.getTimestamp())));
                                                // Header positions are indexes in the combined list:
                                                // with 10 items already shown and 4 new ones
                                                // including this header, it sits at 10 + 4 - 1 = 13.
                                                spacingDecoration.addHeaderPosition(items.size() + newItems.size() - 1);
                                            }
                                        }
                                    }
                                } else {
                                    Calendar cal1 = Calendar.getInstance();
                                    cal1.setTime(messages.get(j - 1).getTimestamp());
                                    Calendar cal2 = Calendar.getInstance();
                                    cal2.setTime(messages.get(j).getTimestamp());

                                    if (cal2.get(Calendar.MONTH) != cal1.get(Calendar.MONTH)) {
                                        newItems.add(new TextItem(formatDate(getContext(), message.getTimestamp())));
                                        spacingDecoration.addHeaderPosition(items.size() + newItems.size() - 1);
                                    }
                                }

                                // The MEDIA type tag is what onItemDeleted checks before removing
                                // a row.
                                newItems.add(new MessageLibraryItem("MEDIA", message));
                            }
                        }
                    }

                    // The loop repeats while pages come back full, so one task keeps reading until
                    // a page comes back short.
                    hasMore = mediaMessages.size() == PAGE_SIZE;
                } while (hasMore);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return newItems;
        }

        @Override
        protected void onPreExecute() {
            loading = true;
        }

        @Override
        protected void onPostExecute(ArrayList<ChatItem> items) {
            // Runs on the main thread, so the list and adapter are changed there.
            appendItems(items);
        }

        protected void appendItems(ArrayList<ChatItem> newItems) {
            try {
                if (newItems != null && newItems.size() > 0) {
                    // New rows are inserted after the old ones: with 25 rows shown and 12 new,
                    // notifyItemRangeInserted covers positions 25 to 36.
                    int position = items.size();
                    items.addAll(newItems);
                    adapter.setItems(items);
                    adapter.notifyItemRangeInserted(position, newItems.size());
                }
                // The empty state is rechecked even when the task found nothing, so hasMore
                // turning false can reveal the empty view.
                updateEmptyState();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Cleared after the try block, so a thrown exception still lets later scrolls start a
            // new load.
            loading = false;
        }

        /**
         * Labels a header relative to today: the current calendar month gets the this-month label,
         * the month before gets the last-month label, both upper-cased, and any other month uses
         * the format_date_month pattern in the default locale.
         */
        private String formatDate(Context context, Date sendDate) {
            Calendar cal1 = Calendar.getInstance();
            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(sendDate);
            if (isSameMonth(cal1, cal2)) {
                return context.getString(R.string.label_this_month).toUpperCase();
            } else if (isPreviousMonth(cal1, cal2)) {
                return context.getString(R.string.label_last_month).toUpperCase();
            }

            SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.format_date_month), Locale.getDefault());
            return sdf.format(sendDate);
        }

        private boolean isSameMonth(Calendar cal1, Calendar cal2) {
            return (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH));
        }

        private boolean isPreviousMonth(Calendar cal1, Calendar cal2) {
            // January wraps to 11 of the year before.
            int instantiated = cal1.get(Calendar.MONTH) - 1;
            // For a current month of March (MONTH 2) the previous month is 1 in the same year.
            int previous = instantiated < 0 ? 11 : instantiated;
            int previousYear = instantiated < 0 ? cal1.get(Calendar.YEAR) - 1 : cal1.get(Calendar.YEAR);
            return (cal2.get(Calendar.YEAR) == previousYear && cal2.get(Calendar.MONTH) == previous);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Codes not listed here are ignored. A reload continues from the paging cursor rather than
        // rebuilding the list.
        switch (requestCode) {
            case REQUEST_RELOAD: {
                loadMessages();
                break;
            }
            case REQUEST_CLEAR_CACHE: {
                // Deletes the app's temporary directory and everything under it.
                String dirPath = StorageUtils.getTempDir(getContext().getApplicationContext());
                FileUtil.deleteRecursively(new File(dirPath));

                break;
            }
            case REQUEST_OPEN_MESSAGE: {
                // Refreshes the row of the message whose id the opened screen returned, looked up
                // again in the database by chat id, group flag and message id.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    BigInteger messageId = null;

                    String messageIdString = data.getStringExtra("EXTRA_MESSAGE_ID");
                    if (!TextUtils.isEmpty(messageIdString)) {
                        messageId = new BigInteger(messageIdString);
                    }

                    ChatMessage message = null;
                    if (messageId != null) {
                        message = getTeamworkApplication().getConversationDb().findMessage(chatSession.getId(), chatSession.isGroup(), messageId);
                    }

                    int position = -1;
                    if (message != null) {
                        position = MessageLibraryActivity.indexOfMessage(message.getMessageKey(), adapter.getItems());
                    }

                    // Only a found row, at position zero or more, is rebound.
                    if (position >= 0) {
                        adapter.notifyItemChanged(position);
                    }
                }
            }
        }
    }

    @Override
    public void refreshList() {
        // Rebinds every current row without changing the list.
        adapter.notifyItemRangeChanged(0, adapter.getItemCount());
    }

    @Override
    public void onSearchResults(String type, String relModule, ArrayList<ChatMessage> messageList) {

    }

    @Override
    public void onSearchCleared() {

    }

    @Override
    public void refreshActionBarTitle() {

    }

    @Override
    public void onOpenGallery() {

    }

    @Override
    public void onItemDeleted(final MessageLibraryItem item) {
        // Only rows created by LoadMediaTask, tagged MEDIA, belong to this grid.
        if (item.getType().equals("MEDIA") == false) {
            return;
        }

        // The removal is posted to the handler, so the list and adapter change on its looper after
        // the current call returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ChatMessage.MessageKey key = item.getMessage().getMessageKey();
                int position = MessageLibraryActivity.indexOfMessage(key, adapter.getItems());
                if (position == -1) {
                    return;
                }

                // Also drop the month header when this item was the only one under it
                if (position - 1 >= 0 && adapter.getItems().get(position - 1) instanceof TextItem) {
                    if (position + 1 < adapter.getItems().size()) {
                        if (adapter.getItems().get(position + 1) instanceof TextItem) {
                            adapter.getItems().remove(position - 1);
                            adapter.notifyItemRemoved(position - 1);
                        }
                    } else {
                        adapter.getItems().remove(position - 1);
                        adapter.notifyItemRemoved(position - 1);
                    }
                }

                // Removing the header shifted the item down by one, so its position is looked up
                // again before it is removed.
                position = MessageLibraryActivity.indexOfMessage(key, adapter.getItems());
                adapter.getItems().remove(position);
                adapter.notifyItemRemoved(position);
                // Deleting the last row shows the empty view unless more pages are pending.
                updateEmptyState();
            }
        });
    }
}
