/*
 * Shows a paged list of workflow items filtered to "watch", loads each page on a background
 * AsyncTask, and opens a web view for the tapped item. A page request is started by the first
 * resume, by scrolling to the last row while more pages exist, or by a "BROADCAST_EVENT_WORKFLOW"
 * local broadcast, which first resets the list. The fragment fields lastWorkflowId, hasMore and
 * isLoading form the paging state. LoadWorkflowsTask copies that state before it runs, advances
 * its copy off the main thread, and writes it back on the main thread before appending rows. A
 * FooterListItem sits at the end of the list while hasMore is true and is removed before each new
 * page is appended.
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

import org.json.JSONObject;

import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.BaseFragment;

import unnamed.ApiResponseParser2;
import unnamed.ApiUrls;
import com.allara.teamwork.R;
import unnamed.DividerItemDecoration;
import unnamed.FooterListItem;
import unnamed.ApiHelper;
import unnamed.BaseAPIResponse;
import unnamed.IntentHelper;
import unnamed.OnItemClickListener;
import unnamed.ConnectionProfile;
import unnamed.SessionStore;
import unnamed.TaskListItem;
import unnamed.UrlBuilder;
import unnamed.ViewUtils;
import unnamed.WorkRequest;
import unnamed.ListItem;

public class WatchListFragment extends BaseFragment{
    private WorkflowAdapter adapter;
    private ArrayList<ListItem> items;
    private ConnectionProfile account;
    private boolean firstLoad;
    /**
     * Paging cursor: -1 means no page has been loaded yet, and only positive values are sent as
     * beforeId.
     */
    private int lastWorkflowId;
    private boolean hasMore;
    /**
     * Set in onPreExecute and cleared in applyResult or resetList, so loadWorkflows cannot start a
     * second task while one is pending.
     */
    private boolean isLoading;
    private LoadWorkflowsTask currentTask;
    private static final int PAGE_SIZE = 20;
    private LinearLayoutManager layoutManager;
    private View emptyView;
    private View loadingView;
    private RecyclerView recyclerView;
    /**
     * Reloads from the first page whenever another component announces a workflow change.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("BROADCAST_EVENT_WORKFLOW")) {
                resetList();
                loadWorkflows();
            }
        }
    };
    public WatchListFragment() {
        // Initial paging state: nothing loaded, no cursor, and no further pages assumed until a
        // full page arrives.
        firstLoad = true;
        lastWorkflowId = -1;
        hasMore = false;
    }

    public static WatchListFragment newInstance() {
        WatchListFragment f = new WatchListFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        //items
        account = SessionStore.getCurrentSessionInfo(getContext().getApplicationContext());
        items = new ArrayList<>();
        //adapter
        adapter = new WorkflowAdapter(getContext(), items, account, getTeamworkApplication().getMessageStore());
        // Only TaskListItem rows react to a tap, so tapping the footer row does nothing.
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                ListItem item = adapter.getItem(position);
                if (item instanceof TaskListItem) {
                    TaskListItem taskItem = (TaskListItem)item;
                    IntentHelper.openWebView((BaseActivity)getActivity(),
                            account,
                            taskItem.getItem().getDetailUrl(),
                            null,
                            UrlBuilder.buildWebParams(getContext())
                            ,UrlBuilder.buildHeaderParams(account));
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_watching_list, container, false);
        setupRecyclerView(v);
        bindEmptyViews(v);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // updateVisibility runs while firstLoad is still true, so the loading view is shown. The
        // task's onPostExecute runs only after this method returns, so it sees firstLoad as false
        // and shows the list or the empty state.
        if (firstLoad) {
            loadWorkflows();
            updateVisibility();
            firstLoad = false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            IntentFilter ifilter = new IntentFilter();
            ifilter.addAction("BROADCAST_EVENT_WORKFLOW");
            // Registered here and unregistered in onDestroyView; a failure in either call is only
            // logged.
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshReceiver, ifilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupRecyclerView(View v) {
        recyclerView = (RecyclerView) v.findViewById(R.id.list_watch_content);
        layoutManager = new LinearLayoutManager(getContext());

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        RecyclerView.ItemAnimator itemAnim = recyclerView.getItemAnimator();
        // Turning off change animations stops rows from flashing when the adapter reports item
        // changes.
        if (itemAnim instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator)itemAnim).setSupportsChangeAnimations(false);
        }
        recyclerView.setItemAnimator(itemAnim);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), 1));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                //check load more
                if (isLastItemVisible() && hasMore && !isLoading) {
                    loadWorkflows();
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
    }

    private boolean isLastItemVisible() {
        // With 20 rows plus a footer the adapter holds 21 items, so this is true once position 20
        // shows. With an empty adapter both sides are -1, which is RecyclerView.NO_POSITION.
        return layoutManager.findLastVisibleItemPosition() == adapter.getItemCount() - 1;
    }

    private void bindEmptyViews(View rootView) {
        emptyView = rootView.findViewById(R.id.layout_empty_workitem);
        ImageView emptyImage = (ImageView) rootView.findViewById(R.id.image_empty_workitem);
        TextView emptyText = (TextView) rootView.findViewById(R.id.text_empty_workitem);

        emptyImage.setImageDrawable(
                ViewUtils.getTintedDrawableFromContext(getContext(), R.drawable.ic_people_three,
                        R.color.grey_text));
        emptyText.setText(R.string.empty_state_message_workitems_watch);
        loadingView = rootView.findViewById(R.id.layout_loading_workitem);
    }

    private void updateVisibility() {
        // Three exclusive states: loading before the first result, empty when nothing was loaded
        // and no more pages are expected, otherwise the list.
        if (firstLoad) {
            loadingView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
        } else if (!hasMore && items.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void resetList() {
        // A new list object is handed to the adapter below, so later appends in applyResult go to
        // the list the adapter shows.
        items = new ArrayList<>();
        lastWorkflowId = -1;
        hasMore = false;
        // A task still running for the old list is cancelled so it cannot append its page to the
        // new one.
        if (currentTask != null) {
            currentTask.cancel(false);
        }
        // Cleared here so the loadWorkflows call that follows in the receiver is not skipped by
        // its guard.
        isLoading = false;

        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    private void loadWorkflows() {
        if (isLoading) {
            return;
        }
        // A new task is built for every page because an AsyncTask instance can be executed only
        // once.
        currentTask = new LoadWorkflowsTask(account);
        currentTask.execute();
    }


    class LoadWorkflowsTask extends AsyncTask<Void, Void, ArrayList<TaskListItem>> {

        private ConnectionProfile account;
        private int pageLastId;
        private boolean pageHasMore;
        public LoadWorkflowsTask(ConnectionProfile account) {
            this.account = account;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground. The cursor is copied so the
            // background thread works only on the task's own fields.
            isLoading = true;
            pageLastId = lastWorkflowId;
            pageHasMore = hasMore;
        }

        @Override
        protected ArrayList<TaskListItem> doInBackground(Void... params) {
            return fetchWorkflows(params);
        }

        @Override
        protected void onPostExecute(ArrayList<TaskListItem> result) {
            // Publishes the task's cursor on the main thread before applyResult, so applyResult's
            // footer decision uses the new hasMore.
            lastWorkflowId = pageLastId;
            hasMore = pageHasMore;
            applyResult(result);
        }

        /**
         * Runs on the background thread and moves this task's copy of the paging cursor; it is
         * applied in onPostExecute. A failed or empty response sets hasMore to false. An exception
         * leaves hasMore and lastWorkflowId unchanged and returns null.
         */
        protected ArrayList<TaskListItem> fetchWorkflows(Void... params) {
            ArrayList<TaskListItem> result = null;
            try {
                HashMap<String, String> fields = new HashMap<>();
                fields.put("appKey", account.getAppKey());
                fields.put("appToken", account.getTokenValue());
                fields.put("filter","watch");
                fields.put("limit", Integer.toString(PAGE_SIZE));
                // The first request carries no beforeId; later ones ask for items before the last
                // request id already shown.
                if (pageLastId > 0) {
                    fields.put("beforeId", Integer.toString(pageLastId));
                }
                String url = ApiUrls.buildUrl("workflow/api/app/workflow/list");
                BaseAPIResponse httpResponse = ApiHelper.post(url, fields);
                if (httpResponse != null && httpResponse.isSuccess()) {
                    JSONObject response = httpResponse.getData();
                    ArrayList<WorkRequest> items = ApiResponseParser2.parseRemoteItems(response);
                    if (items != null && items.size() > 0) {
                        //result
                        result = new ArrayList<>();
                        for (WorkRequest item : items) {
                            result.add(new TaskListItem(item));
                        }
                        //last item id
                        pageLastId = items.get(items.size() - 1).getRequestId();
                        //more
                        pageHasMore = items.size() == PAGE_SIZE;
                    } else {
                        pageHasMore = false;
                    }
                } else {
                    pageHasMore = false;

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        protected void applyResult(ArrayList<TaskListItem> result) {
            // Cleared first so scrolling can request again even if the list update below throws.
            isLoading = false;
            try {
                int position = 0;
                // The old footer is dropped before appending, so at most one footer exists and it
                // stays last.
                if (items.size() > 0 && items.get(items.size() - 1) instanceof FooterListItem) {
                    position = items.size() - 1;
                    items.remove(position);
                    adapter.notifyItemRemoved(position);
                }
                // A null result (after an exception) or an empty page appends nothing. In that
                // case only the footer removal and the visibility update take effect.
                if (result != null && result.size() > 0) {
                    // Appending starts where the footer was. Example: 20 rows plus a footer, then
                    // 20 new results with hasMore true. The footer is removed at position 20, then
                    // 21 items (20 rows and a new footer) are inserted from position 20, for a
                    // total of 41.
                    position = items.size();

                    int inserted = result.size();
                    items.addAll(result);
                    if (hasMore) {
                        items.add(new FooterListItem());
                        inserted++;
                    }

                    adapter.setItems(items);
                    adapter.notifyItemRangeInserted(position, inserted);
                }
                // Called even when nothing was appended, so an empty first page switches from the
                // loading view to the empty view.
                updateVisibility();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
