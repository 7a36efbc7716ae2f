/*
 * Shows the results of a SearchManager in a RecyclerView inside a host layout and reports progress
 * to a SearchCallback. The constructor builds the entity dispatcher, manager and adapter and
 * registers with the user store. show() binds the views, shows the loading layout and prepares the
 * manager on a new thread. Manager callbacks are posted to the handler, which updates the adapter
 * and forwards onReady, onSyncStarted and onSyncFinished to the callback, while adapter taps
 * become onItemSelected. search() does nothing until preparation has finished, and release() comes
 * last: it sets the flag that the manager callbacks check and undoes the registrations.
 */
package com.allara.teamwork.ui.recent.search;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.allara.teamwork.R;
import com.allara.teamwork.app.TeamworkApplication;

import java.util.ArrayList;

import unnamed.DebugLog;
import unnamed.ConnectionProfile;
import unnamed.ChatKey;
import unnamed.Entity;
import unnamed.SearchQuery;
import unnamed.EntityEventDispatcher;
import unnamed.ViewUtils;

public class GlobalSearchView {
    private static final String TAG = "GlobalSearchView";

    private Context context;

    private RecyclerView recyclerView;
    private RecentSearchAdapter adapter;
    private SearchManager searchManager;
    private SearchCallback listener;
    private FrameLayout containerLayout;
    /**
     * Shared with the adapter and shut down in release().
     */
    private EntityEventDispatcher dataProvider;

    /**
     * Created in the constructor, so it posts to the looper of the thread that builds this view;
     * callbacks from the preparation thread reach the views through it.
     */
    private Handler handler;
    /**
     * Set first in release(); manager runnables already queued on the handler check it so they do
     * not touch views that were cleared.
     */
    private boolean destroyed = false;

    private View emptyView;
    private ImageView emptyImage;
    private TextView emptyText;

    private LinearLayout loadingLayout;

    public GlobalSearchView(Context context, ConnectionProfile currentUser, TeamworkApplication application) {
        this.context = context;

        // managerListener and resultListener are field initializers, so they already exist when
        // the constructor hands them to the manager and adapter here and below.
        dataProvider = new EntityEventDispatcher(application);

        searchManager = new SearchManager(context, currentUser, application.getSessionStore(),
                application.getContactStore(), application.getGroupStore(), application.getMessageStore(),
                application.getConversationDb(), managerListener);

        searchManager.setShowGroupHeaders(true);

        adapter = new RecentSearchAdapter(context, new ArrayList<>(), currentUser, application.getMessageStore(),
                application.getGroupStore(), dataProvider, resultListener);

        adapter.setListener(new RecentSearchAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (listener != null) {
                    listener.onItemSelected(position);
                }
            }
        });

        // notifyDataSetChanged, used when a new result list arrives, calls onChanged here, while
        // per-row notifyItemChanged does not, so the empty view follows only full result
        // replacements; a search returning an empty list makes getItemCount() 0 and shows the
        // no-results image and text.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {

            @Override
            public void onChanged() {
                super.onChanged();

                try {
                    int itemCount = adapter.getItemCount();
                    if (itemCount > 0) {
                        hideEmpty();
                    } else {
                        showEmpty(R.drawable.ic_search_empty, R.string.global_search_no_results);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        handler = new Handler();
        try {
            // Registered with this listener object and removed with the same object in release(),
            // so the two calls must stay paired.
            application.getUserStore().addListener(resultListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void show(final View rootView, final ArrayList<SearchManager.SearchType> searchTypes) {

        // The views below are all looked up inside this container rather than the whole root.
        containerLayout = rootView.findViewById(R.id.globalSearchView);

        if (containerLayout == null) {
            DebugLog.logError(TAG, "Setup fail. Cannot find globalSearchView.");
        }

        recyclerView = containerLayout.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

        // Turning off change animations makes the notifyItemChanged calls from sync and entity
        // events redraw a row in place instead of cross-fading it.
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        recyclerView.setItemAnimator(itemAnimator);

        // setup view and data
        bindViews(containerLayout);
        // The loading layout stays visible until onPrepared posts hideLoading.
        showLoading();

        // prepare runs off the main thread; readiness arrives through onPrepared, which posts
        // back to the handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                searchManager.prepare(searchTypes);
            }
        }).start();
    }

    /**
     * Clears the view references and the manager listener, releases the manager, unregisters from
     * the user store and shuts down the dispatcher; destroyed is set before the rest so manager
     * runnables already posted skip their work.
     */
    public void release(TeamworkApplication application) {
        destroyed = true;
        context = null;
        recyclerView = null;
        containerLayout = null;
        emptyView = null;
        emptyImage = null;
        emptyText = null;
        loadingLayout = null;

        managerListener = null;

        if (searchManager != null) {
            searchManager.release();
        }

        try {
            application.getUserStore().removeListener(resultListener);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (dataProvider != null) {
            dataProvider.shutdown();
        }
    }

    /**
     * Before onPrepared the query is dropped with a warning; the activity reruns the search from
     * onReady, so text typed during preparation is still searched.
     */
    public void search(String keyword) {
        if (!searchManager.isReady()) {
            DebugLog.logWarning(TAG, "search abort: manager not ready.");
            return;
        }
        searchManager.search(new SearchQuery(keyword));
    }

    /**
     * Hands a chat to the manager to sync; progress comes back through onSyncStart and onSyncEnd.
     */
    public void setChatSession(final ChatKey currentChatSession) {
        if (searchManager != null) {
            searchManager.syncConversation(currentChatSession);
        }
    }

    public SearchItem getItem(int position) {
        return adapter.getItem(position);
    }

    public void setVisible(boolean status) {
        if (containerLayout != null) {
            if (status) {
                containerLayout.setVisibility(View.VISIBLE);
            } else {
                containerLayout.setVisibility(View.GONE);
            }
        }
    }

    private void bindViews(View rootView) {
        emptyView = rootView.findViewById(R.id.layout_empty_view);
        emptyImage = rootView.findViewById(R.id.imageView_empty);
        emptyText = rootView.findViewById(R.id.textView_empty);
        loadingLayout = rootView.findViewById(R.id.layout_loading);
    }

    /**
     * Tints the drawable with the grey text color before showing it together with the message.
     */
    private void showEmpty(int drawableRes, int stringRes) {
        Drawable d = ViewUtils.getTintedDrawableFromContext(context, drawableRes, R.color.grey_text);
        emptyImage.setImageDrawable(d);
        emptyText.setText(stringRes);
        emptyView.setVisibility(View.VISIBLE);
    }

    private void hideEmpty() {
        emptyView.setVisibility(View.GONE);
    }

    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * onPrepared can come from the thread started in show(), so every callback posts to the
     * handler before touching the adapter or views.
     */
    private SearchManager.SearchListener managerListener = new SearchManager.SearchListener() {
        @Override
        public void onPrepared() {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!destroyed) {
                        hideLoading();
                        if (listener != null) {
                            listener.onReady();
                        }
                    }
                }
            });
        }

        @Override
        public void onSearchResults(SearchQuery query, final ArrayList<SearchItem> results) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!destroyed && results != null) {
                        // Replaces the whole list, and notifyDataSetChanged also drives the
                        // empty-view observer; a null list leaves the current rows shown.
                        adapter.setItems(results);
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public void onSyncStart(final LoadingItem item) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!destroyed) {
                        // indexOf returns -1 when the loading row is no longer in the current
                        // list, for example after a new result set replaced it; then only the
                        // callback runs.
                        int index = adapter.getItems().indexOf(item);
                        if (index >= 0) {
                            adapter.notifyItemChanged(index);
                        }
                        // call listener
                        if (listener != null) {
                            listener.onSyncStarted();
                        }
                    }
                }
            });
        }

        @Override
        public void onSyncEnd(final LoadingItem item) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!destroyed) {
                        int index = adapter.getItems().indexOf(item);
                        if (index >= 0) {
                            adapter.notifyItemChanged(index);
                        }
                        // call listener
                        if (listener != null) {
                            listener.onSyncFinished();
                        }
                    }
                }
            });
        }
    };

    /**
     * The code treats eventType as the SearchItem the event is about and refreshes its row only if
     * it is still listed.
     */
    private EntityEventDispatcher.EntityListener resultListener = new EntityEventDispatcher.EntityListener() {
        @Override
        public void onEntityResolved(final Object eventType, final Entity who) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    SearchItem item = (SearchItem) eventType;

                    int index = adapter.getItems().indexOf(item);
                    if (index >= 0) {
                        adapter.notifyItemChanged(index);
                    }
                }
            });
        }
    };

    /**
     * Should be set before show() so the onReady at the end of preparation is delivered; while it
     * is null, callbacks are dropped.
     */
    public void setListener(SearchCallback listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * All four methods are invoked from runnables on the handler or from the adapter's click
     * listener.
     */
    public interface SearchCallback {
        void onReady();

        void onItemSelected(int position);

        void onSyncStarted();

        void onSyncFinished();
    }
}
