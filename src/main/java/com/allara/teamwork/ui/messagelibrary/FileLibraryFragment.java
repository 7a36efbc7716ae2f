/*
 * Shows the file attachments of one chat session as a paged list grouped by month, leaving out
 * images, videos and vCards, and keeps each row's transfer state in step with the download
 * manager. LoadPageTask reads pages from the conversation database on a background thread and
 * turns them into month header TextItems and FileItems. It appends them to items, which the
 * adapter shows while no search is active. The hosting MessageLibraryActivity drives search,
 * deletion and refresh through the MediaCallback methods, which post their UI work to handler, and
 * download events reach onDownloadStateChanged, which finds each row through itemsByMessage. The
 * fragment expects to be attached to a MessageLibraryActivity that implements
 * ItemSelectionListener and extends BaseActivity.
 */
package com.allara.teamwork.ui.messagelibrary;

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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.BaseFragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

import unnamed.DebugLog;
import unnamed.FileUtil;
import unnamed.ConnectionProfile;
import unnamed.ChatMessage;
import unnamed.PushFileMetaData;
import unnamed.FilePaths;
import unnamed.ChatKey;
import unnamed.SessionStore;
import unnamed.TextItem;
import unnamed.FileItem;
import unnamed.ChatItem;
import unnamed.MessageLibraryItem;
import unnamed.MediaCallback;
import unnamed.ItemSelectionListener;
import unnamed.DividerItemDecoration;
import unnamed.ServiceLocator;
import unnamed.ViewUtils;
import unnamed.DocumentHelper;
import unnamed.FileDownloadManager;
import unnamed.FileDownloadTask;
import unnamed.AttachmentActions;
import unnamed.StorageUtils;

public class FileLibraryFragment extends BaseFragment implements MediaCallback {
    /**
     * Request code that reloads a page when a launched screen returns; onActivityResult checks
     * neither code's result code nor data.
     */
    private static final int REQUEST_REFRESH = 0;
    /**
     * Passed to AttachmentActions.openFileItem, so returning from an opened file deletes the app's
     * temporary directory.
     */
    private static final int REQUEST_CLEAR_CACHE = 1;
    /**
     * Number of messages asked of the database per query; getting exactly this many back is what
     * sets hasMore.
     */
    private static final int PAGE_SIZE = 40;

    public static final String EXTRA_CHAT_SESSION_KEY = "EXTRA_CHATSESSION";

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private View emptyView;
    private ImageView emptyImage;
    private TextView emptyText;

    private FileLibraryAdapter adapter;
    private ChatKey chatSession;
    private ConnectionProfile account;
    /**
     * Created with the fragment, so posted runnables run on the looper of the thread that built
     * it, normally the main thread, where views and the adapter may be touched.
     */
    private Handler handler = new Handler();
    /**
     * Makes onResume start the first page load only once per fragment instance.
     */
    private boolean firstLoad = true;
    /**
     * Master list of headers and file rows loaded so far; the adapter is handed this list again
     * whenever a search ends.
     */
    private ArrayList<ChatItem> items;
    /**
     * Maps a message key to its row so download events can find the row to update; only
     * LoadPageTask fills it.
     */
    private HashMap<ChatMessage.MessageKey, FileItem> itemsByMessage;
    private ItemSelectionListener itemSelectedListener;
    /**
     * Paging cursor: the last message of the latest database page, passed back to the query to get
     * the following page; null before the first load.
     */
    private ChatMessage lastLoadedMessage;
    /**
     * True when the last query returned a full PAGE_SIZE page, so more messages may follow; false
     * until the first page arrives.
     */
    private boolean hasMore = false;
    /**
     * Set in onPreExecute and cleared at the end of addPage, so the scroll listener does not start
     * a second load while one runs.
     */
    private boolean isLoading;

    public static FileLibraryFragment newInstance(ChatKey chatSession) {
        FileLibraryFragment fragment = new FileLibraryFragment();
        Bundle args = new Bundle();
        // The session is stored as a data-store key string in the arguments, and b(Bundle) turns
        // it back into a ChatKey.
        args.putString(EXTRA_CHAT_SESSION_KEY, ServiceLocator.getDataStore().toJson(chatSession));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Either request code acts whenever a launched screen returns, whatever the result.
        switch (requestCode) {
            case REQUEST_REFRESH:
                loadNextPage();
                break;
            case REQUEST_CLEAR_CACHE:
                String dir = StorageUtils.getTempDir(getContext().getApplicationContext());
                FileUtil.deleteRecursively(new File(dir));
                break;
        }
    }

    @Override
    public void onReady() {

    }

    @Override
    public void refreshActionBarTitle() {

    }

    @Override
    public void onSearchStateChanged() {
        // Posted so the adapter and views are touched on the handler's thread. While search is
        // open the search empty state follows the adapter's current list; otherwise the browse
        // empty state follows items and hasMore.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (((MessageLibraryActivity) getActivity()).isSearchExpanded()) {
                    showEmptyState(adapter.getItems().size() == 0);
                } else {
                    updateEmptyState();
                }
            }
        });
    }

    @Override
    public void onSearchCleared() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Clearing the keyword and handing back items restores the full browse list in
                // place of search results.
                adapter.setKeyword(null);
                adapter.setItems(items);
                adapter.notifyDataSetChanged();

                updateEmptyState();
            }
        });
    }

    @Override
    public void refreshList() {
        adapter.notifyItemRangeChanged(0, adapter.getItemCount());
    }

    @Override
    public void onOpenGallery() {

    }

    @Override
    public void onItemDeleted(MessageLibraryItem item) {
        // Deletions of items of any other type are ignored.
        if (item.getType().equals("FILE")) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ChatMessage.MessageKey targetMessage = item.getMessage().getMessageKey();
                    // The row is removed first from the list the adapter shows, with
                    // notifications, then from items if the message is still found there, so the
                    // master list also loses it when the adapter was showing search results.
                    // removeItem does nothing for index -1.
                    int itemIndex = MessageLibraryActivity.indexOfMessage(targetMessage, adapter.getItems());
                    removeItem(adapter.getItems(), targetMessage, itemIndex);

                    itemIndex = MessageLibraryActivity.indexOfMessage(targetMessage, items);
                    if (itemIndex != -1) {
                        removeItem(items, targetMessage, itemIndex);
                    }
                }
            });
        }
    }

    @Override
    public void onSearchResults(final String keyword, String type, final ArrayList<ChatMessage> messages) {
        // Results for any other type are ignored.
        if (!type.equals("FILE_OTHERS")) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                // A non-empty keyword builds rows from the matching messages; an empty one
                // restores the browse list.
                if (!TextUtils.isEmpty(keyword)) {
                    if (getActivity() instanceof MessageLibraryActivity) {
                        // When getActivityTitle2() is true and the keyword equals the one already
                        // shown, the current results are kept and nothing is rebuilt.
                        if (((MessageLibraryActivity) getActivity()).getActivityTitle2() && keyword.equals(adapter.getKeyword())) {
                            return;
                        }
                    }

                    // search
                    new AsyncTask() {
                        @Override
                        protected Object doInBackground(Object[] params) {
                            // Rows are built off the main thread because each one checks the file
                            // system.
                            return loadItems((Void[]) params);
                        }

                        @Override
                        protected void onPostExecute(Object result) {
                            showItems((ArrayList<ChatItem>) result);
                        }

                        // Each result message becomes a FileItem with no month headers and is not
                        // entered in itemsByMessage. Assumes every message holds PushFileMetaData
                        // with at least one file; state follows the same file checks as
                        // LoadPageTask.loadPage.
                        protected ArrayList<ChatItem> loadItems(Void... args) {
                            ArrayList<ChatItem> result = new ArrayList<>();
                            for (ChatMessage message : messages) {
                                FileItem fileItem = new FileItem(message);
                                PushFileMetaData.FileInfo fileInfo = ((PushFileMetaData) message.getContent()).getFiles().get(0);
                                String ext = DocumentHelper.resolveExtension(fileInfo.getContentType(), fileInfo.getFileUrl());
                                String path = FilePaths.getFilePath(getContext().getApplicationContext(), account.getTbId(), message, ext, 0);
                                File file = new File(path);
                                File messageJson = FileDownloadTask.getMarkerFile(path);
                                if(file.exists()) {
                                    if(messageJson.exists()) {
                                        fileItem.setState(FileItem.TransferState.Normal);
                                    } else {
                                        fileItem.setState(FileItem.TransferState.Completed);
                                    }
                                } else {
                                    fileItem.setState(FileItem.TransferState.Normal);
                                }
                                result.add(fileItem);
                            }
                            return result;
                        }

                        protected void showItems(ArrayList<ChatItem> items) {
                            // The keyword is stored on the adapter before the list, and while it
                            // is set the scroll listener loads no further pages.
                            adapter.setKeyword(keyword);
                            adapter.setItems(items);
                            adapter.notifyDataSetChanged();

                            showEmptyState(items.size() == 0);
                        }
                    }.execute(new Void[0]);
                } else {
                    adapter.setKeyword(null);
                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();

                    updateEmptyState();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments, so the session survives recreation; both hold the
        // key string written by toJson.
        if (savedInstanceState != null) {
            String sessionKey = savedInstanceState.getString(EXTRA_CHAT_SESSION_KEY);
            if (!TextUtils.isEmpty(sessionKey)) {
                chatSession = ServiceLocator.getDataStore().fromJson(sessionKey, ChatKey.class);
            }
        } else {
            String sessionKey = getArguments().getString(EXTRA_CHAT_SESSION_KEY);
            if (!TextUtils.isEmpty(sessionKey)) {
                chatSession = ServiceLocator.getDataStore().fromJson(sessionKey, ChatKey.class);
            }
        }

        account = SessionStore.getCurrentSessionInfo(getContext().getApplicationContext());
        items = new ArrayList<>();
        itemsByMessage = new HashMap<>();
        // The adapter is built over items, the same list LoadPageTask later appends to.
        adapter = new FileLibraryAdapter(getContext(), account, items, getTeamworkApplication().getMessageStore(), getTeamworkApplication().getGroupStore());
        adapter.setListener(new FileLibraryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                ChatItem item = adapter.getItem(position);
                if (item instanceof FileItem) {
                    FileItem fileItem = (FileItem) item;
                    if (getActivity() instanceof MessageLibraryActivity) {
                        // While getActivityTitle2() is true, a tap acts like a long press: it
                        // flips the downloaded flag, redraws the row and reports the item to the
                        // selection listener instead of acting on the file.
                        if (((MessageLibraryActivity) getActivity()).getActivityTitle2()) {
                            fileItem.setDownloaded(!fileItem.getDownloaded());
                            adapter.notifyItemChanged(position);
                            itemSelectedListener.onItemSelected(fileItem);
                            return;
                        }
                    }

                    ChatMessage message = fileItem.getMessage();
                    ArrayList<PushFileMetaData.FileInfo> fList = ((PushFileMetaData) message.getContent()).getFiles();
                    if (fList != null && fList.size() > 0) {
                        PushFileMetaData.FileInfo fileInfo = fList.get(0);

                        // Only the first attached file is acted on. Normal shares the file
                        // message, Downloading passes the file URL to
                        // AttachmentActions.sendMessage, and Completed opens the file with
                        // REQUEST_CLEAR_CACHE, so onActivityResult empties the temporary directory
                        // on return.
                        switch (fileItem.getState()) {
                            case Normal:
                                AttachmentActions.shareFileMessage(getContext(), account.getTbId(), message, 0);
                                break;
                            case Downloading:
                                AttachmentActions.sendMessage(fileInfo.getFileUrl());
                                break;
                            case Completed:
                                AttachmentActions.openFileItem(FileLibraryFragment.this, account.getTbId(), message, 0, REQUEST_CLEAR_CACHE);
                                break;
                        }
                    }
                }
            }

            @Override
            public void onItemLongClick(int position) {
                ChatItem item = adapter.getItem(position);
                if (item instanceof FileItem) {
                    FileItem fileItem = (FileItem) item;
                    // A long press always flips the flag and reports the item, whatever state the
                    // activity is in.
                    fileItem.setDownloaded(!fileItem.getDownloaded());
                    adapter.notifyItemChanged(position);
                    itemSelectedListener.onItemSelected(fileItem);
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the same key string that onCreate reads back.
        outState.putString(EXTRA_CHAT_SESSION_KEY, ServiceLocator.getDataStore().toJson(chatSession));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // Registered here and removed in onDestroyView(). Failures are only logged, so the list
            // still works without live download updates.
            FileDownloadManager.addListener(downloadListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (firstLoad) {
            loadNextPage();
            firstLoad = false;
        }

        // Runs on every resume. On the first one the page load has only been queued, items is
        // empty and hasMore is still false, so the empty view shows until addPage calls this
        // again.
        updateEmptyState();
    }

    @Override
    public void onStart() {
        // Registered while started and removed in onStop, so search and deletion callbacks arrive
        // only between the two.
        super.onStart();
        ((MessageLibraryActivity) getActivity()).addListener((MediaCallback) this);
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
    public void onDestroyView() {
        super.onDestroyView();

        try {
            FileDownloadManager.removeListener(downloadListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_message_library_2, container, false);
        setupRecyclerView(rootView);
        setupEmptyView(rootView);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        // Make sure that container activity implement the callback interface
        try {
            // The activity is cast, and a failed cast is rethrown with a message naming the
            // required listener.
            itemSelectedListener = (ItemSelectionListener) getActivity();
        } catch(ClassCastException ex) {
            throw new ClassCastException(context.toString() + " must implement OnLibraryItemSelectedListener");
        }

        super.onAttach(context);
    }

    private void setupRecyclerView(View rootView) {
        recyclerView = rootView.findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        // Change animations are turned off so the frequent notifyItemChanged calls from download
        // events redraw rows without a cross-fade.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        recyclerView.setItemAnimator(itemAnimator);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), 1));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Paging needs all three: the last row fully visible, a full last page, and no
                // load running.
                if (isAtLastItem() && hasMore && !isLoading) {
                    // No pages load while a search keyword is shown, since the adapter then holds
                    // search results rather than items.
                    if (TextUtils.isEmpty(adapter.getKeyword())) {
                        loadNextPage();
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }
        });
    }

    private boolean isAtLastItem() {
        // With an empty adapter both sides are -1, because the layout manager returns
        // RecyclerView.NO_POSITION, so an empty list counts as being at the end.
        return layoutManager.findLastCompletelyVisibleItemPosition() == adapter.getItemCount() - 1;
    }

    private void setupEmptyView(View rootView) {
        emptyView = rootView.findViewById(R.id.emptyView);
        emptyImage = rootView.findViewById(R.id.emptyImageView);
        emptyText = rootView.findViewById(R.id.emptyTextView);

        emptyImage.setImageDrawable(ViewUtils.getTintedDrawableFromContext(getContext(), R.drawable.ic_attachments,
                R.color.teamwork_dark_text_color_faded));
        emptyText.setText(R.string.library_empty_state);
    }

    private void updateEmptyState() {
        // Resets the icon and text to the browse wording, since showEmptyState may have switched
        // them to the search wording.
        emptyImage.setImageDrawable(ViewUtils.getTintedDrawableFromContext(getActivity(), R.drawable.ic_attachments,
                R.color.teamwork_dark_text_color_faded));
        emptyText.setText(R.string.library_empty_state);

        // The empty view shows only when nothing is loaded and no more pages are expected.
        if (!hasMore && items.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void showEmptyState(boolean show) {
        // Search wording and icon; visibility depends only on the flag passed in, not on hasMore.
        emptyImage.setImageDrawable(ViewUtils.getTintedDrawableFromContext(getActivity(), R.drawable.ic_search_light,
                R.color.teamwork_dark_text_color_faded));
        emptyText.setText(R.string.search_empty_state);
        if (show) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes a file row and, when it would leave a month with no rows, its header. With [Header
     * A, File 1, Header B, File 2], removing File 1 at 1 finds a header at 0 and a header at 2, so
     * Header A goes; removing File 2 at 3 finds Header B at 2 and nothing after, so Header B goes.
     * If the next row is a file, the header stays.
     */
    private void removeItem(ArrayList<ChatItem> items, ChatMessage.MessageKey messageKey, int itemIndex) {
        if (itemIndex != -1) {
            // Adapter notifications are sent only when this list is the very list the adapter
            // shows, compared by reference.
            boolean shown = items == adapter.getItems();
            int headerIndex = itemIndex - 1;
            if (headerIndex >= 0 && items.get(headerIndex) instanceof TextItem) {
                int nextPosition = itemIndex + 1;
                if (nextPosition < items.size()) {
                    ChatItem nextItem = items.get(nextPosition);
                    if (nextItem instanceof TextItem) {
                        items.remove(headerIndex);
                        if (shown) adapter.notifyItemRemoved(headerIndex);
                    }
                } else {
                    items.remove(headerIndex);
                    if (shown) adapter.notifyItemRemoved(headerIndex);
                }
            }

            // Looked up again because removing the header moves the row down by one.
            itemIndex = MessageLibraryActivity.indexOfMessage(messageKey, items);
            items.remove(itemIndex);
            if (shown) adapter.notifyItemRemoved(itemIndex);

            if (((MessageLibraryActivity) getActivity()).isSearchExpanded()) {
                showEmptyState(items.size() == 0);
            } else {
                updateEmptyState();
            }
        }
    }

    private void loadNextPage() {
        // Each call starts a new task; the scroll listener checks isLoading first, while onResume
        // and onActivityResult call this directly.
        new LoadPageTask().execute(new Void[0]);
    }

    /**
     * Turns download manager events into row states. Cancelled returns the row to Normal.
     */
    private FileDownloadManager.DownloadListener2 downloadListener = new FileDownloadManager.DownloadListener2() {
        // Started maps to Downloading; progress and pause events change nothing here, so a row's
        // byte counts are those from its last state change.
        @Override
        public void onStarted(FileDownloadTask task) {
            onDownloadStateChanged(task, FileItem.TransferState.Downloading);
        }

        @Override
        public void onProgress(FileDownloadTask task) {

        }

        @Override
        public void onPaused(FileDownloadTask task) {

        }

        @Override
        public void onCancelled(FileDownloadTask task) {
            onDownloadStateChanged(task, FileItem.TransferState.Normal);
        }

        @Override
        public void onCompleted(FileDownloadTask task) {
            onDownloadStateChanged(task, FileItem.TransferState.Completed);
        }

        @Override
        public void onFailed(FileDownloadTask task) {
            onDownloadStateChanged(task, FileItem.TransferState.Normal);
        }

        @Override
        public void onRecycled(FileDownloadTask task) {
            onDownloadStateChanged(task, FileItem.TransferState.Normal);
        }
    };

    private void onDownloadStateChanged(FileDownloadTask task, FileItem.TransferState state) {
        // Called from download events; it updates the row's data at once and posts only the redraw
        // and the snackbar to handler.
        JSONObject config = task.getExtras();
        if (config == null) return;
        String type = config.optString("type");
        // Only downloads tagged as Teamwork_File are handled. The task tag must be the ChatMessage
        // the download belongs to.
        if (!TextUtils.isEmpty(type) && type.equals("Teamwork_File")) {
            final ChatMessage message = (ChatMessage) task.getTag();
            // Only rows loaded by LoadPageTask are found; downloads for messages not in
            // itemsByMessage return here.
            final FileItem fileItem = itemsByMessage.get(message.getMessageKey());
            if (fileItem == null) return;
            final PushFileMetaData fileMeta = (PushFileMetaData) message.getContent();
            // The task id picks which of the message's files this download is; an id not among
            // them ends here.
            final int index = AttachmentActions.indexOfFile(task.getTaskId(), fileMeta.getFiles());
            if (index < 0) return;
            final PushFileMetaData.FileInfo fileInfo = fileMeta.getFiles().get(index);

            fileItem.setState(state);
            fileItem.setDownloadedBytes(task.getDownloadedBytes());
            // A task that reports no total yet falls back to the size in the metadata; for example
            // a total of 0 with a file size of 2048 gives 2048.
            fileItem.setTotalBytes(task.getTotalBytes() > 0 ? task.getTotalBytes() : fileInfo.getFileSize());

            DebugLog.logInfo("FileDownloadInLibrary", fileInfo.getFileUrl() + "\n"
                    + "DownloadState: " + state + "\n"
                    + task.getDownloadedBytes() + "/" + task.getTotalBytes() + "/" + fileInfo.getFileSize());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The position is looked up in items when the redraw runs, since rows may have
                    // been inserted or removed after the event.
                    int position = items.indexOf(fileItem);
                    adapter.notifyItemChanged(position);

                    // A completed download also shows a snackbar whose action opens the file at
                    // the same index, again with REQUEST_CLEAR_CACHE.
                    if (state == FileItem.TransferState.Completed) {
                        ((BaseActivity) getActivity()).showSnackbarWithAction(fileInfo.getName() + " " + getString(R.string.file_transfer_state_completed).toLowerCase(),
                                0, getString(R.string.file_action_open), new BaseActivity.ActionCallback() {
                                    @Override
                                    public void onActionClicked() {
                                        AttachmentActions.openFileItem(FileLibraryFragment.this, account.getTbId(), message, index, REQUEST_CLEAR_CACHE);
                                    }
                                });
                    }
                }
            });
        }
    }

    /**
     * Loads one page of file rows in the background and appends them on the main thread. loadPage
     * reads items and writes lastLoadedMessage, hasMore and itemsByMessage from the background
     * thread, and addPage publishes the rows.
     */
    class LoadPageTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return loadPage((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            addPage((ArrayList<ChatItem>) result);
        }

        @Override
        protected void onPreExecute() {
            isLoading = true;
        }

        /**
         * Keeps querying until a query yields at least one row or the database has no more, so a
         * run of filtered-out messages does not end paging early.
         */
        protected ArrayList<ChatItem> loadPage(Void... args) {
            ArrayList<ChatItem> pageItems = new ArrayList<>();
            try {
                ArrayList<Integer> typeFilter = new ArrayList<>();
                // Restricts the query to message type 3.
                typeFilter.add(3);
                boolean loadMore;
                do {
                    ArrayList<ChatMessage> messages = getTeamworkApplication().getConversationDb().findPageWithTypes(chatSession, typeFilter, lastLoadedMessage, PAGE_SIZE);
                    if (messages.size() > 0) {
                        // The last message of the page becomes the cursor for the next query, even
                        // if every message in the page is filtered out.
                        lastLoadedMessage = messages.get(messages.size() - 1);
                        ArrayList<ChatMessage> filteredMessages = new ArrayList<>();
                        for (ChatMessage message : messages) {
                            PushFileMetaData fileMeta = (PushFileMetaData) message.getContent();
                            // Keeps only messages whose first file's content type does not start
                            // with image, video or text/vcard; messages with no files are skipped.
                            if (fileMeta.getFiles() != null && fileMeta.getFiles().size() > 0) {
                                if (!fileMeta.getFiles().get(0).getContentType().startsWith("image")
                                        && !fileMeta.getFiles().get(0).getContentType().startsWith("video")
                                        && !fileMeta.getFiles().get(0).getContentType().startsWith("text/vcard")) {
                                    filteredMessages.add(message);
                                }
                            }
                        }

                        if (filteredMessages.size() > 0) {
                            // The very first header goes into pageItems, like later headers.
                            if (items.size() == 0) {
                                ChatMessage message = filteredMessages.get(0);
                                pageItems.add(new TextItem(formatDateLabel(getContext(), message.getTimestamp())));
                            }

                            // Headers go where the calendar MONTH field changes between
                            // consecutive rows; the first row of a page is compared with the last
                            // row already in items, and later rows with the row before them.
                            for(int i=0; i<filteredMessages.size(); i++) {
                                ChatMessage message = filteredMessages.get(i);
                                PushFileMetaData fileMeta = (PushFileMetaData) message.getContent();
                                if (fileMeta.getFiles() != null && fileMeta.getFiles().size() > 0) {
                                    if (i == 0) {
                                        if (items.size() > 0) {
                                            ChatItem lastItem = items.get(items.size() - 1);
                                            if (lastItem instanceof MessageLibraryItem) {
                                                Calendar cal = Calendar.getInstance();
                                                cal.setTime(((MessageLibraryItem) lastItem).getMessage().getTimestamp());
                                                Calendar cal2 = Calendar.getInstance();
                                                cal2.setTime(filteredMessages.get(i).getTimestamp());

                                                if (cal2.get(Calendar.MONTH) != cal.get(Calendar.MONTH)) {
                                                    pageItems.add(new TextItem(formatDateLabel(getContext(), message.getTimestamp())));
                                                }
                                            }
                                        }
                                    } else {
                                        Calendar cal = Calendar.getInstance();
                                        cal.setTime(filteredMessages.get(i -1).getTimestamp());
                                        Calendar cal2 = Calendar.getInstance();
                                        cal2.setTime(filteredMessages.get(i).getTimestamp());

                                        if (cal2.get(Calendar.MONTH) != cal.get(Calendar.MONTH)) {
                                            pageItems.add(new TextItem(formatDateLabel(getContext(), message.getTimestamp())));
                                        }
                                    }

                                    // With the file on disk and its marker file present the row is
                                    // Normal; on disk without a marker it is Completed; with no
                                    // file it is Normal.
                                    FileItem fileItem = new FileItem(message);
                                    PushFileMetaData.FileInfo fileInfo = fileMeta.getFiles().get(0);
                                    String ext = DocumentHelper.resolveExtension(fileInfo.getContentType(), fileInfo.getFileUrl());
                                    String path = FilePaths.getFilePath(getContext().getApplicationContext(), account.getTbId(), message, ext, 0);
                                    File file = new File(path);
                                    File messageJson = FileDownloadTask.getMarkerFile(path);
                                    if(file.exists()) {
                                        if(messageJson.exists()) {
                                            fileItem.setState(FileItem.TransferState.Normal);
                                        } else {
                                            fileItem.setState(FileItem.TransferState.Completed);
                                        }
                                    } else {
                                        fileItem.setState(FileItem.TransferState.Normal);
                                    }
                                    pageItems.add(fileItem);
                                    // Entered so download events for this message can update the
                                    // row.
                                    itemsByMessage.put(message.getMessageKey(), fileItem);
                                }
                            }
                        }

                        // For example, a query returning 40 messages that are all images leaves
                        // pageItems empty with hasMore true, so the loop queries again from the
                        // new cursor; a query returning 25 sets hasMore false and ends the loop.
                        hasMore = (messages.size() == PAGE_SIZE);
                        loadMore = hasMore && pageItems.size() == 0;
                    } else {
                        // An empty page ends paging for good.
                        loadMore = hasMore = false;
                    }
                } while (loadMore);
            } catch (Exception ex) {
                // Any exception ends the load with the rows collected so far.
                ex.printStackTrace();
            }

            return pageItems;
        }

        protected void addPage(ArrayList<ChatItem> loadedItems) {
            try {
                if (loadedItems != null && loadedItems.size() > 0) {
                    // New rows go after the existing ones and are announced as one inserted range
                    // starting at the old size.
                    int firstInsertedPos = items.size();
                    items.addAll(loadedItems);
                    adapter.setItems(items);
                    adapter.notifyItemRangeInserted(firstInsertedPos, loadedItems.size());
                }

                updateEmptyState();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Cleared after the try, so an exception in addPage does not block later loads.
            isLoading = false;
        }

        /**
         * Labels a header relative to the current time: the this_month or last_month string in
         * upper case, otherwise the date in the short_date_format pattern with the default locale.
         */
        private String formatDateLabel(Context context, Date date) {
            Calendar now = Calendar.getInstance();
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);

            String tag;
            if (isSameYearAndMonth(now, cal)) {
                tag = context.getString(R.string.this_month).toUpperCase();
            } else if (isPreviousMonth(now, cal)) {
                tag = context.getString(R.string.last_month).toUpperCase();
            } else {
                tag = new SimpleDateFormat(getString(R.string.short_date_format), Locale.getDefault()).format(date);
            }

            return tag;
        }

        private boolean isSameYearAndMonth(Calendar cal1, Calendar cal2) {
            return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                    && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
        }

        /**
         * For example, in January the month field is 0, so 0 - 1 = -1 wraps to DECEMBER of the
         * previous year.
         */
        private boolean isPreviousMonth(Calendar now, Calendar cal) {
            int desiredMonth = now.get(Calendar.MONTH) - 1;
            int desiredYear = now.get(Calendar.YEAR);
            if (desiredMonth < 0) {
                desiredMonth = Calendar.DECEMBER;
                desiredYear--;
            }
            return cal.get(Calendar.YEAR) == desiredYear && cal.get(Calendar.MONTH) == desiredMonth;
        }
    }
}
