/*
 * Shows one chat's location messages in a list, with a month header row placed before each run of
 * messages from a new month. On the first onResume a LoadMessagesTask reads pages from the
 * conversation database, using the last message read as its cursor, builds header and message
 * items, and appends them to the fragment's full list, which is also the adapter's list. Search
 * results from the activity swap the adapter to a separate list and set its filter text, which
 * stops scroll paging until the search is cleared and the full list is put back. Deletions are
 * applied to both lists and also remove a month header that no longer has any messages under it. A
 * tap opens the map, or in selection mode toggles the item's downloaded flag as its selected state
 * and reports it to the activity.
 */
package com.allara.teamwork.ui.messagelibrary;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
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
import com.allara.teamwork.ui.BaseFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import unnamed.ChatItem;
import unnamed.ChatKey;
import unnamed.ConnectionProfile;
import unnamed.IntentHelper;
import unnamed.ItemSelectionListener;
import unnamed.DividerItemDecoration;
import unnamed.LocationMessage;
import unnamed.MediaCallback;
import unnamed.MessageLibraryItem;
import unnamed.ChatMessage;
import unnamed.ServiceLocator;
import unnamed.SessionStore;
import unnamed.TextItem;
import unnamed.ViewUtils;

/**
 * Lists a chat's location messages under month headers, loading them page by page. The fragment
 * receives MediaCallback events from MessageLibraryActivity between onResume and onPause.
 */
public class LocationLibraryFragment extends BaseFragment implements MediaCallback {

    /**
     * Request code whose result makes onActivityResult load another page.
     */
    private static final int REQUEST_REFRESH = 0;
    /**
     * Rows per database query; a page that comes back with exactly this many rows means more may
     * follow.
     */
    private static final int PAGE_SIZE = 40;
    /**
     * Bundle key for the chat key in JSON form, used both in the fragment arguments and in the
     * saved state.
     */
    public static final String EXTRA_CHAT_SESSION = "EXTRA_CHATSESSION";

    /**
     * Bound to the looper of the thread that creates the fragment; activity callbacks post through
     * it so their list and view work runs on that thread.
     */
    private Handler handler = new Handler();
    private RecyclerView recyclerView;
    private LocationLibraryAdapter adapter;
    private ItemSelectionListener listener;
    /**
     * The full, unfiltered list; the adapter holds this same instance whenever no search results
     * are shown.
     */
    private ArrayList<ChatItem> items;
    private ChatKey chatSession;
    private LinearLayoutManager layoutManager;
    private View emptyView;
    private ImageView emptyIcon;
    private TextView emptyText;
    /**
     * Makes the first onResume start the load; later resumes only refresh the empty state.
     */
    private boolean initialLoadPending = true;
    /**
     * Set in onPreExecute and cleared at the end of showMessages, so a scroll cannot start a
     * second task while one is running.
     */
    private boolean loading;
    private boolean hasMorePages = false;
    /**
     * The last message read, given to findPageWithTypes so the next query continues after it; null
     * makes the query start from the beginning.
     */
    private ChatMessage pagingCursor;
    private ConnectionProfile account;

    /**
     * The chat key is serialized to JSON here and read back in onCreate.
     */
    public static LocationLibraryFragment newInstance(ChatKey chatSession) {
        LocationLibraryFragment fragment = new LocationLibraryFragment();
        Bundle args = new Bundle();
        String sessionJson = ServiceLocator.getDataStore().toJson(chatSession);
        args.putString(EXTRA_CHAT_SESSION, sessionJson);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_REFRESH:
                loadNextPage();
                break;
        }
    }

    @Override
    public void onReady() {}

    @Override
    public void onOpenGallery() {}

    @Override
    public void refreshActionBarTitle() {}

    /**
     * While search is expanded the empty view means "no results" for the list now shown; otherwise
     * the normal empty state is based on the full list.
     */
    @Override
    public void onSearchStateChanged() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (((MessageLibraryActivity)getActivity()).isSearchExpanded()) {
                    showEmptyState(adapter.getItems().size() == 0);
                } else {
                    refreshEmptyState();
                }
            }
        });
    }

    @Override
    public void onSearchCleared() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Clearing the filter text allows scroll paging again, and the full list goes back
                // into the adapter.
                adapter.setFilterText(null);
                adapter.setItems(items);
                adapter.notifyDataSetChanged();
                refreshEmptyState();
            }
        });
    }

    @Override
    public void refreshList() {
        // Rebinds every row without changing the list, for example after selection flags change
        // elsewhere.
        adapter.notifyItemRangeChanged(0, adapter.getItemCount());
    }

    @Override
    public void onItemDeleted(MessageLibraryItem item) {
        // Every tab gets the same callbacks, so deletions of other message types are ignored here.
        String type = item.getType();
        if (!type.equals("LOCATION")) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Removal runs twice: first on the list being shown, then on the full list. When
                // no search is active both are the same object, so the second lookup returns -1
                // and is skipped.
                ChatMessage.MessageKey key = item.getMessage().getMessageKey();

                // remove items from adapter
                int position = MessageLibraryActivity.indexOfMessage(key, adapter.getItems());
                removeItem(adapter.getItems(), key, position);

                // remove items from items array
                position = MessageLibraryActivity.indexOfMessage(key, items);
                if (position != -1) {
                    removeItem(items, key, position);
                }
            }
        });
    }

    @Override
    public void onSearchResults(String chatId, String type, ArrayList<ChatMessage> messages) {
        if (!type.equals("LOCATION")) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(chatId)) {
                    if (getActivity() instanceof MessageLibraryActivity) {
                        // In selection mode, results for the chat already used as the filter are
                        // ignored, so the shown rows and their selection flags stay in place.
                        if (((MessageLibraryActivity)getActivity()).getActivityTitle2() && chatId.equals(adapter.getFilterText())) {
                            return;
                        }
                    }

                    // Builds the result items off the main thread; search results get no month
                    // headers.
                    new AsyncTask() {

                        @Override
                        protected Object doInBackground(Object[] objects) {
                            return loadMessages((Void[])objects);
                        }

                        @Override
                        protected void onPostExecute(Object o) {
                            showMessages((ArrayList<ChatItem>)o);
                        }

                        protected ArrayList<ChatItem> loadMessages(Void... voids) {
                            ArrayList<ChatItem> newItems = new ArrayList<>();
                            for (ChatMessage message : messages) {
                                newItems.add(new MessageLibraryItem("LOCATION", message));
                            }
                            return newItems;
                        }

                        protected void showMessages(ArrayList<ChatItem> newItems) {
                            // set flag to temporarily disable paging
                            adapter.setFilterText(chatId);

                            // update data source with new items
                            adapter.setItems(newItems);
                            // The whole list was replaced, so the adapter is told that everything
                            // changed.
                            adapter.notifyDataSetChanged();

                            // refresh empty state
                            showEmptyState(newItems.size() == 0);
                        }
                    }.execute(new Void[0]);

                } else {
                    // reset adapter
                    adapter.setFilterText(null);
                    // Puts the full list back; the state is the same as after onSearchCleared.
                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();
                    refreshEmptyState();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state is read before the arguments, so a recreated fragment gets back the chat key
        // it last stored.
        this.account = SessionStore.getCurrentSessionInfo(this.getActivity());

        if (savedInstanceState != null) {
            String sessionJson = savedInstanceState.getString(EXTRA_CHAT_SESSION);
            this.chatSession = ServiceLocator.getDataStore().fromJson(sessionJson, ChatKey.class);
        } else if (getArguments() != null) {
            String sessionJson = getArguments().getString(EXTRA_CHAT_SESSION);
            this.chatSession = ServiceLocator.getDataStore().fromJson(sessionJson, ChatKey.class);
        }

        // One list shared by the fragment and the adapter, so the appends in showMessages appear
        // in the adapter without a setItems call.
        this.items = new ArrayList<>();
        this.adapter = new LocationLibraryAdapter(getContext(), this.account, this.items);
        this.adapter.setListener(new LocationLibraryAdapter.MediaItemListener() {
            @Override
            public void onItemClick(View view, int position) {
                ChatItem item = adapter.getItem(position);
                if (item instanceof MessageLibraryItem) {
                    MessageLibraryItem mediaItem = (MessageLibraryItem)item;

                    // in selection mode, toggle the selection
                    if (getActivity() instanceof MessageLibraryActivity && ((MessageLibraryActivity)getActivity()).getActivityTitle2()) {
                        // The downloaded flag doubles as the selected flag; notifyItemChanged
                        // rebinds the row so its check mark follows the flag.
                        mediaItem.setDownloaded(!mediaItem.getDownloaded());
                        adapter.notifyItemChanged(position);
                        listener.onItemSelected(mediaItem);

                        // open the map location
                    } else {
                        // The cast requires every item in this tab to hold a LocationMessage.
                        LocationMessage content = (LocationMessage) mediaItem.getMessage().getContent();
                        IntentHelper.showMapLocation(LocationLibraryFragment.this, content.getCoordinate().latitude, content.getCoordinate().longitude);
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                ChatItem item = adapter.getItem(position);
                if (item instanceof MessageLibraryItem) {
                    MessageLibraryItem mediaItem = (MessageLibraryItem) item;
                    // A long press toggles selection whether or not the activity is in selection
                    // mode.
                    mediaItem.setDownloaded(!mediaItem.getDownloaded());
                    adapter.notifyItemChanged(position);
                    listener.onItemSelected(mediaItem);
                }
            }

            @Override
            public void onShareClick(View view, int position) {
                ChatItem item = adapter.getItem(position);
                if (item instanceof MessageLibraryItem) {
                    MessageLibraryItem mediaItem = (MessageLibraryItem) item;
                    LocationMessage content = (LocationMessage) mediaItem.getMessage().getContent();
                    // The share button opens directions to the point, while the more button and a
                    // plain tap open the location itself.
                    IntentHelper.showMapDirections(LocationLibraryFragment.this, content.getCoordinate().latitude, content.getCoordinate().longitude);
                }
            }

            @Override
            public void onMoreClick(View view, int position) {
                ChatItem item = adapter.getItem(position);
                if (item instanceof MessageLibraryItem) {
                    MessageLibraryItem mediaItem = (MessageLibraryItem) item;
                    LocationMessage content = (LocationMessage) mediaItem.getMessage().getContent();
                    IntentHelper.showMapLocation(LocationLibraryFragment.this, content.getCoordinate().latitude, content.getCoordinate().longitude);
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        String sessionJson = ServiceLocator.getDataStore().toJson(this.chatSession);
        outState.putString(EXTRA_CHAT_SESSION, sessionJson);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_library_tab, container, false);
        this.initRecyclerView(view);
        this.initEmptyView(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared after the task starts, so returning from another screen does not
        // load again.
        if (this.initialLoadPending) {
            this.loadNextPage();
            this.initialLoadPending = false;
        }
        this.refreshEmptyState();
        ((MessageLibraryActivity)this.getActivity()).addListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MessageLibraryActivity)this.getActivity()).removeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        try {
            // The hosting activity must implement ItemSelectionListener; otherwise a
            // ClassCastException with a clearer message is thrown.
            this.listener = (ItemSelectionListener) this.getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnLibraryItemSelectedListener");
        }
        super.onAttach(context);
    }

    private void initRecyclerView(View view) {
        this.recyclerView = view.findViewById(R.id.recycler_view);
        this.layoutManager = new LinearLayoutManager(this.getContext());
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.recyclerView.setAdapter(this.adapter);

        // Change animations are turned off so toggling a row's selection redraws it in place
        // without a fade.
        RecyclerView.ItemAnimator animator = this.recyclerView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
        this.recyclerView.setItemAnimator(animator);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this.getContext(), LinearLayoutManager.VERTICAL);
        this.recyclerView.addItemDecoration(dividerItemDecoration);

        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Loads the next page only at the bottom, only when the last result said more
                // pages exist, and only when no task is already running.
                if (isAtEnd() && hasMorePages && !loading) {
                    // A non-empty filter text means search results are shown, and paging would
                    // append to the wrong list.
                    if (TextUtils.isEmpty(adapter.getFilterText())) {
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

    /**
     * True when the last visible position is the last index. For example, 41 rows with row 40
     * visible gives true. With no rows both sides are -1, so an empty list also counts as at the
     * end.
     */
    private boolean isAtEnd() {
        int visibleItemCount = this.layoutManager.findLastVisibleItemPosition();
        int totalItemCount = this.adapter.getItemCount() - 1;
        if (visibleItemCount == totalItemCount) {
            return true;
        } else {
            return false;
        }
    }

    private void initEmptyView(View view) {
        this.emptyView = view.findViewById(R.id.empty_view);
        this.emptyIcon = view.findViewById(R.id.empty_icon);
        this.emptyText = view.findViewById(R.id.empty_text);

        // The map icon and empty text are set up front; showEmptyState may swap them later and
        // refreshEmptyState sets them back.
        Drawable drawable = ViewUtils.getTintedDrawableFromContext(this.getContext(), R.drawable.ic_map_white, R.color.grey_300);
        this.emptyIcon.setImageDrawable(drawable);
        this.emptyText.setText(R.string.msg_library_tab_all_empty_text);
    }

    private void refreshEmptyState() {
        Drawable drawable = ViewUtils.getTintedDrawableFromContext(this.getActivity(), R.drawable.ic_map_white, R.color.grey_300);
        this.emptyIcon.setImageDrawable(drawable);
        this.emptyText.setText(R.string.msg_library_tab_all_empty_text);
        // The empty view appears only when the full list is empty and no more pages are expected,
        // so a list still loading more pages is not shown as empty.
        if (!this.hasMorePages && this.items.size() == 0) {
            this.emptyView.setVisibility(View.VISIBLE);
            this.recyclerView.setVisibility(View.GONE);
        } else {
            this.emptyView.setVisibility(View.GONE);
            this.recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void showEmptyState(boolean empty) {
        // This variant is for search and takes its emptiness from the caller, because the shown
        // list may be a result list rather than the full list.
        Drawable drawable = ViewUtils.getTintedDrawableFromContext(this.getActivity(), R.drawable.ic_no_search_results, R.color.grey_300);
        this.emptyIcon.setImageDrawable(drawable);
        this.emptyText.setText(R.string.msg_library_no_search_results);
        if (empty) {
            this.emptyView.setVisibility(View.VISIBLE);
            this.recyclerView.setVisibility(View.GONE);
        } else {
            this.emptyView.setVisibility(View.GONE);
            this.recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Works on either list, and sends adapter notifications only when that list is the one being
     * shown.
     */
    private void removeItem(ArrayList<ChatItem> arr, ChatMessage.MessageKey key, int index) {
        if (index != -1) {
            // Compares by identity: only the list object the adapter holds needs notify calls.
            boolean shown = arr == this.adapter.getItems();
            // is this the last item, and a header needs to be removed?
            if ((index - 1) >= 0 && arr.get(index - 1) instanceof TextItem) {
                // A header is removed when the deleted message is the only one under it, that is,
                // when it is followed by another header or by the end of the list. For example, in
                // [H1, A, H2, B], deleting A removes H1 first, which leaves [H2, B].
                if ((index + 1) < arr.size()) {
                    if (arr.get(index + 1) instanceof TextItem) {
                        arr.remove(index - 1);
                        if (shown) this.adapter.notifyItemRemoved(index - 1);
                    }
                } else {
                    // the last item was removed, so remove the date header
                    arr.remove(index - 1);
                    if (shown) this.adapter.notifyItemRemoved(index - 1);
                }
            }

            // remove the item
            index = MessageLibraryActivity.indexOfMessage(key, arr);
            arr.remove(index);
            if (shown) this.adapter.notifyItemRemoved(index);

            // refresh empty state
            if (((MessageLibraryActivity)getActivity()).isSearchExpanded()) {
                showEmptyState(arr.size() == 0);
            } else {
                this.refreshEmptyState();
            }
        }
    }

    private void loadNextPage() {
        new LoadMessagesTask().execute(new Void[0]);
    }

    /**
     * Raw AsyncTask: loadMessages runs on a background thread, while onPreExecute and showMessages
     * run on the main thread, where the shared list and flags are changed.
     */
    class LoadMessagesTask extends AsyncTask {

        /**
         * Stays null if no page query returned, for example after an early exception, and then
         * showMessages leaves hasMorePages unchanged.
         */
        private Boolean morePages;

        @Override
        protected Object doInBackground(Object[] objects) {
            return loadMessages((Void[])objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            showMessages((ArrayList<ChatItem>)o);
        }

        @Override
        protected void onPreExecute() {
            loading = true;
        }

        protected ArrayList<ChatItem> loadMessages(Void... voids) {
            ArrayList<ChatItem> newItems = new ArrayList<>();

            try {
                ArrayList<Integer> orderTypes = new ArrayList<Integer>();
                // The query is limited to the message types in this list.
                orderTypes.add(6);
                boolean hasMoreResults;

                // Keeps reading pages within one run until a query returns fewer than PAGE_SIZE
                // rows, so a normal finish leaves morePages false.
                do {
                    ArrayList<ChatMessage> messages = getTeamworkApplication().getConversationDb().findPageWithTypes(
                            chatSession, orderTypes, pagingCursor, PAGE_SIZE);
                    if (messages.size() > 0) {
                        // update paging cursor
                        pagingCursor = messages.get(messages.size() - 1);

                        // build new items array
                        for (int i=0; i < messages.size(); i++) {
                            ChatMessage message = messages.get(i);
                            // The first message of a later page is compared with the last item
                            // built in this run, and later messages with the one before them. A
                            // header is added when the month differs. The header before the
                            // run's first message is decided in showMessages.
                            if (i == 0) {
                                if (newItems.size() > 0) {
                                    ChatItem oldItem = newItems.get(newItems.size() - 1);
                                    if (oldItem instanceof MessageLibraryItem) {
                                        Calendar oldItemDate = Calendar.getInstance();
                                        ChatMessage oldItemMessage = ((MessageLibraryItem)oldItem).getMessage();
                                        oldItemDate.setTime(oldItemMessage.getTimestamp());
                                        Calendar newItemDate = Calendar.getInstance();
                                        newItemDate.setTime(messages.get(i).getTimestamp());
                                        if (newItemDate.get(Calendar.MONTH) != oldItemDate.get(Calendar.MONTH)) {
                                            // add a date header when the month changes
                                            TextItem headerItem = new TextItem(formatDateHeader(getContext(), message.getTimestamp()));
                                            newItems.add(headerItem);
                                        }
                                    }
                                }
                            } else {
                                Calendar oldItemDate = Calendar.getInstance();
                                oldItemDate.setTime(messages.get(i - 1).getTimestamp());
                                Calendar newItemDate = Calendar.getInstance();
                                newItemDate.setTime(messages.get(i).getTimestamp());
                                if (newItemDate.get(Calendar.MONTH) != oldItemDate.get(Calendar.MONTH)) {
                                    // add a date header when the month changes
                                    TextItem headerItem = new TextItem(formatDateHeader(getContext(), message.getTimestamp()));
                                    newItems.add(headerItem);
                                }
                            }

                            // add the message to the library
                            MessageLibraryItem newItem;
                            newItem = new MessageLibraryItem("LOCATION", message);
                            newItems.add(newItem);
                        }

                        // For example, a page of 40 rows runs another query, while a page of 17
                        // rows ends the loop.
                        hasMoreResults = messages.size() == PAGE_SIZE;
                        morePages = hasMoreResults;
                    } else {
                        hasMoreResults = false;
                        morePages = false;
                    }

                } while (hasMoreResults);

            } catch (Exception e) {
                // On an error the items built so far are still returned and added to the list.
                e.printStackTrace();
            }

            return newItems;
        }

        protected void showMessages(ArrayList<ChatItem> newItems) {
            // Updated only when a query finished, so a failed run keeps the previous paging state.
            if (morePages != null) {
                hasMorePages = morePages;
            }
            try {
                if (newItems != null && newItems.size() > 0) {
                    // The header before the first new message is decided here, against the list
                    // as it stands now.
                    ChatMessage firstMessage = ((MessageLibraryItem) newItems.get(0)).getMessage();
                    // An empty list always starts with a header. Otherwise a header is added only
                    // when the last message in the list is from a different month than the first
                    // new message.
                    boolean needsHeader = items.size() == 0;
                    if (!needsHeader && items.get(items.size() - 1) instanceof MessageLibraryItem) {
                        Calendar oldItemDate = Calendar.getInstance();
                        oldItemDate.setTime(((MessageLibraryItem) items.get(items.size() - 1)).getMessage().getTimestamp());
                        Calendar newItemDate = Calendar.getInstance();
                        newItemDate.setTime(firstMessage.getTimestamp());
                        needsHeader = newItemDate.get(Calendar.MONTH) != oldItemDate.get(Calendar.MONTH);
                    }
                    if (needsHeader) {
                        newItems.add(0, new TextItem(formatDateHeader(getContext(), firstMessage.getTimestamp())));
                    }
                    int oldSize = items.size();
                    items.addAll(newItems);
                    // Points the adapter back at the full list, and the insert notify covers
                    // exactly the appended range. For example, 0 old rows and 12 new ones notify
                    // positions 0 to 11.
                    adapter.setItems(items);
                    adapter.notifyItemRangeInserted(oldSize, newItems.size());
                }

                // Runs even when nothing was added, so a chat with no location messages switches
                // to the empty view once loading ends.
                refreshEmptyState();

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Cleared after the try block, so an error while showing the results does not block
            // later paging.
            loading = false;
        }

        /**
         * The current month and the previous month get fixed upper-case labels; any older month is
         * formatted with the date_header_format pattern in the default locale.
         */
        private String formatDateHeader(Context context, Date date) {
            String formattedDate = null;
            Calendar thisMonth = Calendar.getInstance();
            Calendar messageMonth = Calendar.getInstance();
            messageMonth.setTime(date);

            if (isSameMonth(thisMonth, messageMonth)) {
                formattedDate = context.getString(R.string.text_chat_date_this_mmonth).toUpperCase();
            } else if (isPreviousMonth(thisMonth, messageMonth)) {
                formattedDate = context.getString(R.string.text_chat_date_last_month).toUpperCase();
            } else {
                SimpleDateFormat formatter = new SimpleDateFormat(getString(R.string.date_header_format), Locale.getDefault());
                formattedDate = formatter.format(date);
            }

            return formattedDate;
        }

        /**
         * Compares both year and month, so the same month in another year does not match.
         */
        private boolean isSameMonth(Calendar cal1, Calendar cal2) {
            return (cal1.get(Calendar.YEAR) == (cal2.get(Calendar.YEAR)) &&
                    cal1.get(Calendar.MONTH) == (cal2.get(Calendar.MONTH)));
        }

        private boolean isPreviousMonth(Calendar now, Calendar old) {
            // In January the month index goes below zero, so it wraps to December (11) of the year
            // before.
            int month = now.get(Calendar.MONTH) - 1;
            int year = now.get(Calendar.YEAR);
            if (month < 0) {
                month = 11;
                year--;
            }
            return old.get(Calendar.MONTH) == (month) && old.get(Calendar.YEAR) == year;
        }
    }
}
