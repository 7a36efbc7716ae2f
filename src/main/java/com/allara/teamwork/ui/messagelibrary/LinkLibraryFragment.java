/*
 * Lists the messages of one chat that carry a link preview, grouped under month headers, and lets
 * the user open them or select them. On the first resume, a MessageLoadTask reads the conversation
 * database on a background thread. It keeps only text messages with a link preview, inserts month
 * header rows, and appends the result to the fragment's full list, which the adapter normally
 * shows. While the fragment is started, it is registered with the host MessageLibraryActivity,
 * which pushes search results, search clearing and deletions. Those callbacks are posted to a
 * Handler, then swap the adapter between search-result rows and the full list and keep both lists
 * and the empty view in step. The host activity must be a MessageLibraryActivity and must
 * implement ItemSelectionListener, because the code casts getActivity() to both.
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

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseFragment;
import com.allara.teamwork.ui.multimedia.ImagePickerItem;
import com.allara.teamwork.ui.multimedia.QuickImagePreviewActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import unnamed.ChatItem;
import unnamed.ChatKey;
import unnamed.ConnectionProfile;
import unnamed.DividerItemDecoration;
import unnamed.FilePaths;
import unnamed.IntentHelper;
import unnamed.ItemSelectionListener;
import unnamed.LinkPreviewUtils;
import unnamed.MediaCallback;
import unnamed.MessageLibraryItem;
import unnamed.ChatMessage;
import unnamed.ServiceLocator;
import unnamed.SessionStore;
import unnamed.TextItem;
import unnamed.TextMessage;
import unnamed.ViewUtils;

public class LinkLibraryFragment extends BaseFragment implements MediaCallback {

    /**
     * Bundle key for the JSON form of the ChatKey, used both in the fragment arguments and in the
     * saved instance state.
     */
    public static final String EXTRA_CHATSESSION = "EXTRA_CHATSESSION";
    /**
     * Only the request code is checked, so any result for this code, whatever its result code,
     * loads further messages.
     */
    private static final int REQUEST_RELOAD = 0;

    private ConnectionProfile account;
    private ChatKey chatSession;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private LinkLibraryAdapter adapter;

    private View emptyView;
    private ImageView emptyIcon;
    private TextView emptyText;

    /**
     * Created with no Looper argument, so it posts to the thread that builds the fragment. The
     * activity callbacks below are run there so that they can touch the views and the adapter.
     */
    private Handler handler = new Handler();
    private ItemSelectionListener selectionListener;

    /**
     * The chat key is stored as JSON from the data store; onCreate reads it back when there is no
     * saved state.
     */
    public static LinkLibraryFragment newInstance(ChatKey chatSession) {
        LinkLibraryFragment frgToRet = new LinkLibraryFragment();

        Bundle args = new Bundle();
        args.putString(EXTRA_CHATSESSION, ServiceLocator.getDataStore().toJson(chatSession));
        frgToRet.setArguments(args);
        return frgToRet;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_RELOAD:
                loadNextPage();
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    @Override
    public void onSearchStateChanged() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // While search is expanded, the "no results" empty state is based on the list the
                // adapter shows; otherwise the library empty state is based on the full list.
                if (((MessageLibraryActivity)getActivity()).isSearchExpanded()) {
                    showEmptyState(adapter.getItems().size() == 0);
                } else {

                    updateEmptyState();
                }
            }
        });
    }

    @Override
    public void onOpenGallery() {

    }

    @Override
    public void onSearchCleared() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Clearing the search puts the adapter back on the full list, so that later loads
                // append to the rows on screen.
                adapter.setSearchKeyword(null);
                adapter.setItems(items);
                adapter.notifyDataSetChanged();

                updateEmptyState();
            }
        });
    }

    @Override
    public void refreshList() {
        // Rebinds every row without any structural change, for example after item flags change
        // outside the adapter.
        adapter.notifyItemRangeChanged(0, adapter.getItemCount());
    }

    @Override
    public void onSearchResults(final String keyword, final String mediaType, final ArrayList<ChatMessage> messages) {
        // Only results for the TEXT_LINK media type are handled here; any other type is ignored.
        if (!mediaType.equals("TEXT_LINK")) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(keyword)) {
                    // When getActivityTitle2() is true, which is also the state in which a click
                    // toggles selection, a repeated keyword is skipped. Rebuilding would replace
                    // the rows whose selection flags were toggled.
                    if (getActivity() instanceof MessageLibraryActivity && ((MessageLibraryActivity) getActivity()).getActivityTitle2()) {
                        if (keyword.equals(adapter.getSearchKeyword())) {
                            return;
                        }
                    }

                    // Wraps each result message in a LINK row on a background thread; search
                    // results get no month headers.
                    new AsyncTask<Void, Void, ArrayList<ChatItem>>() {
                        @Override
                        protected ArrayList<ChatItem> doInBackground(Void... voids) {
                            return buildLinkItems(voids);
                        }

                        @Override
                        protected void onPostExecute(ArrayList<ChatItem> results) {
                            publishResults(results);
                        }

                        protected ArrayList<ChatItem> buildLinkItems(Void... params) {
                            ArrayList<ChatItem> items = new ArrayList();

                            for (ChatMessage msg : messages) {
                                MessageLibraryItem item = new MessageLibraryItem("LINK", msg);
                                items.add(item);
                            }

                            return items;
                        }

                        protected void publishResults(ArrayList<ChatItem> results) {
                            // A non-empty keyword in the adapter also stops scroll paging, as the
                            // scroll listener checks it.
                            adapter.setSearchKeyword(keyword);
                            adapter.setItems(results);
                            adapter.notifyDataSetChanged();

                            showEmptyState(results.size() == 0);
                        }

                    }.execute();

                } else {
                    // An empty or null keyword is handled like a cleared search.
                    adapter.setSearchKeyword(null);
                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();

                    updateEmptyState();
                }
            }
        });
    }

    @Override
    public void onItemDeleted(final MessageLibraryItem item) {

        // Only LINK items belong to this fragment; other types are ignored.
        switch (item.getType()) {
            case "LINK" : {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ChatMessage.MessageKey messageKey = item.getMessage().getMessageKey();
                        // The message is removed from the list the adapter shows and from the full
                        // list. When no search is active, these are the same object, so the second
                        // lookup finds nothing and is skipped.
                        int searchIndex = MessageLibraryActivity.indexOfMessage(messageKey, adapter.getItems());
                        removeItem(adapter.getItems(), messageKey, searchIndex);

                        int realIndex = MessageLibraryActivity.indexOfMessage(messageKey, items);
                        if (realIndex != -1) {
                            removeItem(items, messageKey, realIndex);
                        }
                    }
                });
                break;

            }
        }

    }

    @Override
    public void onReady() {

    }

    @Override
    public void refreshActionBarTitle() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        account = SessionStore.getCurrentSessionInfo(getContext().getApplicationContext());

        // Saved state takes priority over the arguments. If the stored string is empty,
        // chatSession stays null.
        if (savedInstanceState != null) {
            String serialized = savedInstanceState.getString(EXTRA_CHATSESSION);
            if (!TextUtils.isEmpty(serialized)) {
                chatSession = ServiceLocator.getDataStore().fromJson(serialized, ChatKey.class);
            }
        } else {
            String serialized = getArguments().getString(EXTRA_CHATSESSION);
            if (!TextUtils.isEmpty(serialized)) {
                chatSession = ServiceLocator.getDataStore().fromJson(serialized, ChatKey.class);
            }
        }

        // This list becomes the adapter's list, and later loads append to it and pass the same
        // object back through setItems.
        items = new ArrayList();
        adapter = new LinkLibraryAdapter(getContext(), account, items);
        adapter.setListener(new LinkLibraryAdapter.ItemActionListener() {
            @Override
            public void onItemClick(View view, int position) {
                ChatItem item = adapter.getItem(position);
                if (item instanceof MessageLibraryItem) {
                    MessageLibraryItem mediaItem = (MessageLibraryItem) item;

                    // In this state a click does not open anything. It toggles the downloaded
                    // flag, which marks the row as selected, rebinds the row and reports it to the
                    // activity.
                    if (getActivity() instanceof MessageLibraryActivity && ((MessageLibraryActivity)getActivity()).getActivityTitle2()) {
                        mediaItem.setDownloaded(!mediaItem.getDownloaded());
                        adapter.notifyItemChanged(position);

                        selectionListener.onItemSelected(mediaItem);
                    } else {
                        ChatMessage msg = mediaItem.getMessage();

                        // The cast relies on every row holding a TextMessage; paged rows are cast
                        // the same way while loading.
                        TextMessage textMessage = (TextMessage) msg.getContent();
                        TextMessage.LinkPreview linkPreview = textMessage.getLinkPreview();
                        if (linkPreview != null) {
                            // The og:type value decides the action: "image" or "tb:image" opens
                            // the in-app preview, and any other value opens the link through
                            // IntentHelper.
                            String type = LinkPreviewUtils.getOgString(linkPreview.getOgData(), "og:type");

                            switch (type) {
                                case "image":
                                case "tb:image": {
                                    Intent intent = new Intent(getActivity(), QuickImagePreviewActivity.class);

                                    // The preview image's local path is derived from the account
                                    // id and the message, and passed to the preview activity
                                    // inside the ImagePickerItem.
                                    String previewPath = FilePaths.getPreviewImagePath(getContext().getApplicationContext(), account.getTbId(), msg);
                                    ImagePickerItem imageItem = new ImagePickerItem(linkPreview.getLink(), previewPath, null, null, true, false);
                                    intent.putExtra("EXTRA_IMAGE_ITEM", imageItem);

                                    // Pairs the clicked row view with the transition name used for
                                    // the shared-element animation into the preview.
                                    Pair<View, java.lang.String> transitionPair = new Pair<View, java.lang.String>(view, "VIEW_TRANSITION_MAIN_IMAGE");

                                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), transitionPair);
                                    ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
                                }
                                break;
                                default: {
                                    IntentHelper.openUrlWithScheme(getContext(), linkPreview.getLink());
                                }
                                break;
                            }
                        }
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                ChatItem item = adapter.getItem(position);
                if (item instanceof MessageLibraryItem) {
                    MessageLibraryItem mediaItem = (MessageLibraryItem) item;
                    // A long click toggles selection in every state, unlike a plain click.
                    mediaItem.setDownloaded(!mediaItem.getDownloaded());
                    adapter.notifyItemChanged(position);

                    selectionListener.onItemSelected(mediaItem);
                }
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_messagelibrary, container, false);

        setupRecyclerView(root);
        setupEmptyView(root);

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The chat key is saved as JSON under the same key that onCreate reads back.
        outState.putString(EXTRA_CHATSESSION, ServiceLocator.getDataStore().toJson(chatSession));
    }

    /**
     * Makes only the first onResume start a load; later resumes only refresh the empty view.
     */
    private boolean firstLoad = true;

    @Override
    public void onResume() {
        super.onResume();
        if (firstLoad) {
            loadNextPage();

            firstLoad = false;
        }

        updateEmptyState();
    }

    @Override
    public void onStart() {
        // The fragment receives search and delete callbacks only between onStart and onStop.
        super.onStart();
        ((MessageLibraryActivity) getActivity()).addListener(this);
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
    public void onAttach(Context context) {
        // The host activity is cast here so that a host without ItemSelectionListener fails at
        // attach time, with a message in place of a later failure.
        try {
            selectionListener = (ItemSelectionListener) getActivity();
        } catch (ClassCastException ex) {
            throw new ClassCastException(context.toString() + " must implement OnLibraryItemSelectedListener");
        }

        super.onAttach(context);
    }

    /**
     * The full list of header and link rows built by the loads, without any search filter; the
     * empty state and deletions also work on it.
     */
    private ArrayList<ChatItem> items;

    private void setupRecyclerView(View root) {

        recyclerView = (RecyclerView) root.findViewById(R.id.library_recyclerview);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // With change animations off, notifyItemChanged after a selection toggle redraws the row
        // in place and does not cross-fade it.
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        recyclerView.setItemAnimator(itemAnimator);

        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // More messages are loaded only when the last row is fully visible, a full page
                // was last seen, no load is running and no search keyword is set.
                if (isLastItemVisible() && hasMore && !isLoading) {
                    if (TextUtils.isEmpty(adapter.getSearchKeyword())) {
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

    private boolean isLastItemVisible() {
        // Compares the last completely visible position with the last adapter index; with an empty
        // adapter this is -1.
        if (layoutManager.findLastCompletelyVisibleItemPosition() == adapter.getItemCount() - 1) {
            // An empty adapter also matches here, because the layout manager reports -1 when no
            // row is visible.
            return true;
        }

        return false;
    }

    private void setupEmptyView(View root) {
        emptyView = root.findViewById(R.id.view_empty);
        emptyIcon = (ImageView) root.findViewById(R.id.empty_list_icon);
        emptyText = (TextView) root.findViewById(R.id.empty_list_text);

        emptyIcon.setImageDrawable(ViewUtils.getTintedDrawableFromContext(getContext(), R.drawable.documents, R.color.chat_default));
        emptyText.setText(R.string.library_empty);
    }

    /**
     * The icon and text are reset each time because showEmptyState replaces them. The list counts
     * as empty only when no more pages are expected and the full list has no rows.
     */
    private void updateEmptyState() {
        emptyIcon.setImageDrawable(ViewUtils.getTintedDrawableFromContext(getContext(), R.drawable.documents, R.color.chat_default));
        emptyText.setText(R.string.library_empty);

        if (!hasMore && items.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The search variant: it shows the search icon and the "no results" text, with emptiness
     * decided by the caller.
     */
    private void showEmptyState(boolean isEmpty) {
        emptyIcon.setImageDrawable(ViewUtils.getTintedDrawableFromContext(getActivity(), R.drawable.ic_action_search_big, R.color.chat_default));
        emptyText.setText(R.string.library_no_results);

        if (isEmpty) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes the message row, and also its month header when that header would be left with no
     * rows under it, which is when the next row is a header or the list ends. For example, in [H1,
     * A, H2, B], removing B at index 3 first drops H2 at index 2 and then B, giving [H1, A].
     * Removing A at index 1 from the same list drops H1 and then A, giving [H2, B].
     */
    private void removeItem(ArrayList<ChatItem> items, ChatMessage.MessageKey messageKey, int searchIndex) {
        if (searchIndex != -1) {
            // Compares object identity, so that notify calls go to the adapter only when this list
            // is the one on screen.
            boolean shown = items == adapter.getItems();

            if (searchIndex - 1 >= 0 && items.get(searchIndex - 1) instanceof TextItem) {
                if (searchIndex + 1 < items.size()) {
                    if (items.get(searchIndex + 1) instanceof TextItem) {
                        items.remove(searchIndex - 1);
                        if (shown) adapter.notifyItemRemoved(searchIndex - 1);
                    }
                } else {
                    items.remove(searchIndex - 1);
                    if (shown) adapter.notifyItemRemoved(searchIndex - 1);
                }
            }

            // Looked up again because removing the header moved the message row up by one.
            int itemIndex = MessageLibraryActivity.indexOfMessage(messageKey, items);
            items.remove(itemIndex);
            if (shown) adapter.notifyItemRemoved(itemIndex);

            if (((MessageLibraryActivity)getActivity()).isSearchExpanded()) {
                showEmptyState(items.size() == 0);
            } else {

                updateEmptyState();
            }
        }
    }

    /**
     * A page of exactly this many messages means more may follow.
     */
    private static final int PAGE_SIZE = 40;

    /**
     * The last message of the previous page, passed to findPageWithTypes so the next query
     * continues after it. It is written on the background thread and kept across tasks.
     */
    private ChatMessage pagingCursor;
    private boolean isLoading;
    /**
     * Starts as false, so scrolling cannot trigger a load before the first load has run.
     */
    private boolean hasMore = false;

    /**
     * Each call starts a new task; AsyncTask.execute runs tasks one after another on the shared
     * serial executor.
     */
    private void loadNextPage() {
        new MessageLoadTask().execute();
    }

    class MessageLoadTask extends AsyncTask<Void, Void, ArrayList<ChatItem>> {

        @Override
        protected void onPreExecute() {
            // Set on the main thread before the background work starts, so that the scroll
            // listener does not queue another load.
            isLoading = true;

        }

        @Override
        protected ArrayList<ChatItem> doInBackground(Void... voids) {
            return loadMessages(voids);
        }

        @Override
        protected void onPostExecute(ArrayList<ChatItem> results) {
            publishResults(results);
        }

        /**
         * Queries messages of content type 1 page by page and keeps those with a link preview. It
         * repeats until a page comes back with fewer than PAGE_SIZE messages, so one task reads
         * every remaining page: 95 matching messages come back as 40, 40 and 15. The rows are
         * collected in a local list that is appended to the full list only in publishResults.
         */
        protected ArrayList<ChatItem> loadMessages(Void... params) {
            ArrayList<ChatItem> items = new ArrayList<>();

            try {
                ArrayList<Integer> contentTypes = new ArrayList<>();
                contentTypes.add(1);

                do {
                    ArrayList<ChatMessage> messages = getTeamworkApplication().getConversationDb().findPageWithTypes(chatSession, contentTypes, pagingCursor, PAGE_SIZE);
                    if (messages.size() > 0) {

                        // The cursor moves on even when none of the messages on this page has a
                        // preview, so the next query does not read them again.
                        pagingCursor = messages.get(messages.size() - 1);

                        ArrayList<ChatMessage> validMessages = new ArrayList<>();
                        for (ChatMessage m : messages) {
                            // The cast assumes that messages of content type 1 hold a TextMessage.
                            TextMessage msg = (TextMessage) m.getContent();
                            if (msg.getLinkPreview() != null) {
                                validMessages.add(m);
                            }
                        }

                        if (validMessages.size() > 0) {
                            // The first header goes at the top of this call's rows when nothing is shown yet
                            if (LinkLibraryFragment.this.items.size() == 0 && items.size() == 0) {
                                ChatMessage m = validMessages.get(0);
                                items.add(new TextItem(formatDateHeader(getContext(), m.getTimestamp())));
                            }

                            for (int i = 0; i < validMessages.size(); ++i) {
                                ChatMessage msg = validMessages.get(i);

                                if (i == 0) {
                                    // Compares with the last row of this call, or with the last
                                    // row already shown when this call has none yet.
                                    ArrayList<ChatItem> previous = items.size() > 0 ? items : LinkLibraryFragment.this.items;
                                    if (previous.size() > 0) {
                                        ChatItem lastItem = previous.get(previous.size() - 1);
                                        // If the last earlier row is a header, no second header is
                                        // added.
                                        if (lastItem instanceof MessageLibraryItem) {
                                            Calendar a = Calendar.getInstance();
                                            a.setTime(((MessageLibraryItem) lastItem).getMessage().getTimestamp());

                                            Calendar b = Calendar.getInstance();
                                            b.setTime(validMessages.get(i).getTimestamp());

                                            // Only the month field is compared: a March message
                                            // followed by a February one adds a February header.
                                            if (b.get(Calendar.MONTH) != a.get(Calendar.MONTH)) {
                                                // The header text is formatted from the message that
                                                // starts the new month.
                                                items.add(new TextItem(formatDateHeader(getContext(), msg.getTimestamp())));
                                            }
                                        }
                                    }
                                } else {
                                    Calendar a = Calendar.getInstance();
                                    a.setTime(validMessages.get(i - 1).getTimestamp());

                                    Calendar b = Calendar.getInstance();
                                    b.setTime(validMessages.get(i).getTimestamp());

                                    if (b.get(Calendar.MONTH) != a.get(Calendar.MONTH)) {
                                        items.add(new TextItem(formatDateHeader(getContext(), msg.getTimestamp())));
                                    }
                                }

                                MessageLibraryItem item = new MessageLibraryItem("LINK", msg);
                                items.add(item);
                            }
                        }

                        // A full page means another query is needed; a shorter page ends the loop.
                        hasMore = messages.size() == PAGE_SIZE;
                    } else {
                        hasMore = false;
                    }
                } while (hasMore);

            } catch (Exception ex) {
                // A failure ends the loop, and the rows built so far are still returned and
                // published.
                ex.printStackTrace();
            }

            return items;
        }

        protected void publishResults(ArrayList<ChatItem> results) {
            try {
                if (results != null && results.size() > 0) {
                    // Start index of the appended range: 50 existing rows plus 12 new ones notify
                    // the inserted positions 50 to 61.
                    int insertedId = LinkLibraryFragment.this.items.size();
                    LinkLibraryFragment.this.items.addAll(results);

                    // Points the adapter back at the full list, which also replaces any
                    // search-result list it was showing.
                    adapter.setItems(LinkLibraryFragment.this.items);
                    adapter.notifyItemRangeInserted(insertedId, results.size());
                }

                updateEmptyState();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Cleared after publishing, even when publishing threw, so that scroll paging can
            // start again.
            isLoading = false;
        }

        /**
         * Compares against the current date at load time: the current month reads as "this month",
         * the month before as "last month", both upper-cased, and any older month uses the
         * day-in-month pattern resource in the default locale.
         */
        private String formatDateHeader(Context context, java.util.Date date) {
            Calendar currentCal = Calendar.getInstance();
            Calendar compareCal = Calendar.getInstance();
            compareCal.setTime(date);

            if (isSameMonth(currentCal, compareCal)) {
                return context.getString(R.string.group_item_join_date_this_month).toUpperCase();
            }

            if (isPreviousMonth(currentCal, compareCal)) {
                return context.getString(R.string.group_item_join_date_last_month).toUpperCase();
            }

            SimpleDateFormat format = new SimpleDateFormat(getString(R.string.date_parsing_format_message_day_in_month), Locale.getDefault());
            return format.format(date);
        }

        private boolean isSameMonth(Calendar currentDate, Calendar compareDate) {
            if (currentDate.get(Calendar.YEAR) == compareDate.get(Calendar.YEAR)
                    && currentDate.get(Calendar.MONTH) == compareDate.get(Calendar.MONTH)) {
                return true;
            }

            return false;
        }

        /**
         * January wraps around: current month 0 gives expected month 11 in the previous year, and
         * any other month gives the month before in the same year.
         */
        private boolean isPreviousMonth(Calendar currentDate, Calendar compareDate) {
            int comparedMonth = currentDate.get(Calendar.MONTH) - 1;
            int expectedMonth = comparedMonth < 0 ? 11 : comparedMonth;
            int expectedYear = comparedMonth < 0 ? currentDate.get(Calendar.YEAR) - 1 : currentDate.get(Calendar.YEAR);
            if (compareDate.get(Calendar.MONTH) == expectedMonth && compareDate.get(Calendar.YEAR) == expectedYear) {
                return true;
            }

            return false;
        }
    }

}
