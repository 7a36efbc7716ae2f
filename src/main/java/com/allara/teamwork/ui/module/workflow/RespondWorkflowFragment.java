/*
 * Shows workflow requests fetched with the "respond" filter as a scrolling list, and loads a
 * further page whenever the last row scrolls into view. LoadRespondTask posts to the workflow list
 * endpoint on a worker thread and wraps each WorkRequest in a TaskListItem. On the main thread it
 * adds them to the items list that WorkflowAdapter reads by reference. lastId and hasMore hold the
 * paging cursor between tasks, and the loading flag is checked by loadWorkflows before it starts a
 * task. A local workflow broadcast resets the list and reloads it, and a tapped task opens its
 * detail URL in a web view.
 */
package com.allara.teamwork.ui.module.workflow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.ApiResponseParser2;
import unnamed.ApiUrls;
import unnamed.ConnectionProfile;
import unnamed.DividerItemDecoration;
import unnamed.FooterListItem;
import unnamed.ApiHelper;
import unnamed.BaseAPIResponse;
import unnamed.IntentHelper;
import unnamed.ListItem;
import unnamed.OnItemClickListener;
import unnamed.SessionStore;
import unnamed.TaskListItem;
import unnamed.UrlBuilder;
import unnamed.ViewUtils;
import unnamed.WorkRequest;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.BaseFragment;

public class RespondWorkflowFragment extends BaseFragment {
    /**
     * Loads one page. Its copies of the cursor are taken in onPreExecute, filled in by
     * doInBackground and written back to the fragment in onPostExecute, before the page is merged.
     */
    class LoadRespondTask extends AsyncTask<Void, Void, ArrayList<TaskListItem>> {
        private ConnectionProfile account;
        private int pageLastId;
        private boolean pageHasMore;

        public LoadRespondTask(ConnectionProfile account) {
            this.account = account;
        }

        @Override
        protected void onPreExecute() {
            // Runs synchronously inside execute, so loading is already true by the time
            // loadWorkflows returns.
            loading = true;
            pageLastId = RespondWorkflowFragment.this.lastId;
            pageHasMore = RespondWorkflowFragment.this.hasMore;
        }

        @Override
        protected ArrayList<TaskListItem> doInBackground(Void... params) {
            ArrayList<TaskListItem> items = null;
            try {
                HashMap<String, String> data = new HashMap<>();
                data.put("appKey", account.getAppKey());
                data.put("appToken", account.getTokenValue());
                data.put("filter", "respond");
                data.put("limit", Integer.toString(PAGE_SIZE));
                // The beforeId comes straight from the fragment's lastId field, read on the worker
                // thread. With the initial -1 no beforeId is sent; after a page ending at id 350,
                // only entries before 350 are requested.
                if (RespondWorkflowFragment.this.lastId > 0) {
                    data.put("beforeId", Integer.toString(RespondWorkflowFragment.this.lastId));
                }
                BaseAPIResponse response = ApiHelper.post(ApiUrls.buildUrl("workflow/api/app/workflow/list"), data);
                // No response, or an unsuccessful one, stops paging and leaves items null, so no
                // rows and no footer are added.
                if (response == null || !response.isSuccess()) {
                    pageHasMore = false;
                } else {
                    ArrayList<WorkRequest> workRequests = ApiResponseParser2.parseRemoteItems(response.getData());
                    if (workRequests == null || workRequests.size() <= 0) {
                        pageHasMore = false;
                    } else {
                        items = new ArrayList<>();
                        for (WorkRequest request : workRequests) {
                            items.add(new TaskListItem(request));
                        }
                        // The id of the last returned entry is the next cursor. Exactly 20 entries
                        // set hasMore because a further page may exist; 12 entries clear it.
                        pageLastId = workRequests.get(workRequests.size() - 1).getRequestId();
                        pageHasMore = workRequests.size() == RespondWorkflowFragment.PAGE_SIZE;
                    }
                }
            } catch (Exception ex) {
                // After an exception items is null, and the copies keep what they held at the
                // throw, which onPostExecute then writes back.
                ex.printStackTrace();
            }
            return items;
        }

        @Override
        protected void onPostExecute(ArrayList<TaskListItem> items) {
            // The cursor is published before applyResults runs, so the footer decision there uses
            // the hasMore from this page.
            RespondWorkflowFragment.this.lastId = pageLastId;
            RespondWorkflowFragment.this.hasMore = pageHasMore;
            // A task cancelled by resetList never gets here, because AsyncTask calls onCancelled
            // instead of onPostExecute.
            applyResults(items);
        }

        /**
         * Merges the fetched page into the fragment's list, then refreshes which panel is visible.
         */
        protected void applyResults(ArrayList<TaskListItem> items) {
            loading = false;
            try {
                // Drop the trailing "load more" footer before appending the next page
                if (RespondWorkflowFragment.this.items.size() > 0 && RespondWorkflowFragment.this.items.get(RespondWorkflowFragment.this.items.size() - 1) instanceof FooterListItem) {
                    int pos = RespondWorkflowFragment.this.items.size() - 1;
                    RespondWorkflowFragment.this.items.remove(pos);
                    RespondWorkflowFragment.this.adapter.notifyItemRemoved(pos);
                }
                // An empty or null page adds nothing, not even a footer, so a list whose paging
                // ended this way shows no footer.
                if (items != null && items.size() > 0) {
                    // Example: with 40 tasks and a footer, removing the footer leaves 40, so
                    // offset is 40. A final page of 5 with hasMore false inserts 5 rows at 40.
                    int offset = RespondWorkflowFragment.this.items.size();
                    int itemCount = items.size();
                    RespondWorkflowFragment.this.items.addAll(items);
                    if (RespondWorkflowFragment.this.hasMore) {
                        RespondWorkflowFragment.this.items.add(new FooterListItem());
                        itemCount++;
                    }
                    // Re-points the adapter at the fragment's list, which resetList may have
                    // replaced since the adapter was created.
                    RespondWorkflowFragment.this.adapter.setItems(RespondWorkflowFragment.this.items);
                    RespondWorkflowFragment.this.adapter.notifyItemRangeInserted(offset, itemCount);
                }
                // Called even when nothing was appended, so an empty first page swaps the loading
                // view for the empty panel.
                updateEmptyState();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Used both as the request limit and as the count that marks a page as possibly not the last.
     */
    private static final int PAGE_SIZE = 20;
    private ConnectionProfile account;
    private WorkflowAdapter adapter;
    private View emptyView;
    /**
     * updateEmptyState shows the loading view while this is true. It is cleared at the end of the
     * first onResume.
     */
    private boolean firstLoad = true;
    private boolean hasMore = false;
    /**
     * Passed to WorkflowAdapter by reference. Changes here reach the screen only through the
     * adapter's notify calls, and resetList replaces the whole list.
     */
    private ArrayList<ListItem> items;
    private LinearLayoutManager layoutManager;
    private boolean loading;
    private LoadRespondTask currentTask;
    /**
     * -1 means no page has been loaded yet, and the request then omits beforeId.
     */
    private int lastId = -1;
    private View loadingView;
    private RecyclerView recyclerView;
    /**
     * A workflow event discards the loaded pages and fetches the first page again. It is
     * registered in onActivityCreated and unregistered in onDestroyView.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("BROADCAST_EVENT_WORKFLOW")) {
                RespondWorkflowFragment.this.resetList();
                RespondWorkflowFragment.this.loadWorkflows();
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        account = SessionStore.getCurrentSessionInfo(getContext().getApplicationContext());
        items = new ArrayList<>();
        adapter = new WorkflowAdapter(getContext(), items, account, getTeamworkApplication().getMessageStore());
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                ListItem baseItem = RespondWorkflowFragment.this.adapter.getItem(position);
                if (baseItem instanceof TaskListItem) {
                    TaskListItem item = (TaskListItem) baseItem;
                    // Footer rows are not TaskListItem and so do nothing on tap. Task rows open
                    // their detail URL with parameters built from the session.
                    IntentHelper.openWebView((BaseActivity) RespondWorkflowFragment.this.getActivity(), RespondWorkflowFragment.this.account, item.getItem().getDetailUrl(), null, UrlBuilder.buildWebParams(RespondWorkflowFragment.this.getContext()), UrlBuilder.buildHeaderParams(RespondWorkflowFragment.this.account));
                }
            }
        });
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_content_layout, container, false);
        initRecyclerView(view);
        initViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the first fetch once. updateEmptyState runs while firstLoad is still true and so
        // shows the loading view; later updates run after it is cleared.
        if (firstLoad) {
            loadWorkflows();
            updateEmptyState();
            firstLoad = false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("BROADCAST_EVENT_WORKFLOW");
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void initRecyclerView(View view) {
        recyclerView = view.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        // Change animations are disabled so row updates are not cross-faded; the animator object
        // itself is kept.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        recyclerView.setItemAnimator(itemAnimator);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), 1));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Reaching the last row triggers the next page only if more are expected and no
                // task is in flight.
                if (RespondWorkflowFragment.this.isAtBottom() && RespondWorkflowFragment.this.hasMore && !RespondWorkflowFragment.this.loading) {
                    RespondWorkflowFragment.this.loadWorkflows();
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
    }

    private boolean isAtBottom() {
        // An empty list gives -1 on both sides and so counts as the bottom; hasMore then decides
        // whether to fetch.
        return layoutManager.findLastVisibleItemPosition() == adapter.getItemCount() - 1;
    }

    private void initViews(View view) {
        emptyView = view.findViewById(R.id.generic_panel);
        ImageView iconView = (ImageView) view.findViewById(R.id.generic_icon);
        TextView labelView = (TextView) view.findViewById(R.id.generic_text);
        iconView.setImageDrawable(ViewUtils.getTintedDrawableFromContext(getContext(), R.drawable.ic_list_white_24dp, R.color.tb_gray_light));
        labelView.setText(R.string.common_no_workflows);
        loadingView = view.findViewById(R.id.progress_container);
    }

    /**
     * Shows exactly one of the loading view, the list and the empty panel. The list wins if rows
     * exist or more pages are expected.
     */
    private void updateEmptyState() {
        if (firstLoad) {
            loadingView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
        } else if (hasMore || items.size() != 0) {
            emptyView.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    private void resetList() {
        // Swaps in a new list instead of clearing the old one; the adapter gets it below.
        items = new ArrayList<>();
        lastId = -1;
        hasMore = false;
        // A task still running for the old list is cancelled so it cannot append its page to the
        // new one.
        if (currentTask != null) {
            currentTask.cancel(false);
        }
        // Reset so that the reload started next by the receiver is not blocked by the cancelled
        // task.
        loading = false;
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    private void loadWorkflows() {
        if (!loading) {
            currentTask = new LoadRespondTask(account);
            currentTask.execute(new Void[0]);
        }
    }

    /**
     * Builds the fragment with an empty arguments bundle; it needs no parameters.
     */
    public static RespondWorkflowFragment newInstance() {
        RespondWorkflowFragment fragment = new RespondWorkflowFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }
}
