/*
 * Lists the unblocked groups for the current session and reports a tapped group to the host
 * activity. Groups load off the main thread in an AsyncTask on every resume, and again whenever a
 * user or group update broadcast arrives while the fragment is resumed. A loading view is shown
 * only for the first load. An empty-state view is kept in sync both after each load and through an
 * adapter observer, which also covers changes made by text filtering. The adapter is created in
 * onCreate and the views are bound in onCreateView, so filterMembers and reloads depend on that
 * order.
 */
package com.allara.teamwork.ui.group;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseFragment;

import java.util.ArrayList;

import unnamed.GroupItem;
import unnamed.ContactListFactory;
import unnamed.ConnectionProfile;
import unnamed.SessionStore;
import unnamed.ViewUtils;

public class GroupMembersFragment extends BaseFragment
{
    private RecyclerView memberList;
    private GroupMemberAdapter adapter;

    // State
    private OnMemberSelectedListener selectionListener;
    /**
     * Cleared by the first load task, so later reloads replace the list without showing the
     * loading view again.
     */
    private boolean firstLoad = true;
    private ConnectionProfile session;

    // Broadcast receivers
    private BroadcastReceiver changeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The reload is posted to the handler instead of run inline, so the AsyncTask is
            // started from the handler's thread and not from within the receiver callback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    reloadMembers();
                }
            });
        }
    };

    // Handlers
    private Handler handler = new Handler();

    // View related
    private View emptyView;
    private ImageView emptyIcon;
    private TextView emptyText;
    private LinearLayout loadingView;

    /**
     * The argument is passed to setActionBarTitle, and the arguments bundle is empty.
     */
    public static GroupMembersFragment newInstance(String sessionId)
    {
        GroupMembersFragment fragment = new GroupMembersFragment();
        fragment.setActionBarTitle(sessionId);
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        try {
            // If the host does not implement OnMemberSelectedListener, the error is only printed
            // and selectionListener stays null, so row taps are then ignored.
            selectionListener = (OnMemberSelectedListener) context;
        }
        catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getArguments();

        // Prepare the adapter
        adapter = new GroupMemberAdapter(getActivity(), new ArrayList<GroupItem>());
        adapter.setOnItemClickListener(new GroupMemberAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position)
            {
                // A stale position can give a null item, which is still passed on to the listener.
                GroupItem item = adapter.getItem(position);
                if (selectionListener != null) {
                    selectionListener.onMemberSelected(item);
                }
            }
        });

        // Session used when loading members
        session = SessionStore.getCurrentSessionInfo(getActivity());
    }

    private void setupRecyclerView(View view)
    {
        this.memberList = (RecyclerView) view.findViewById(R.id.member_recycler_view);
        this.memberList.setLayoutManager(new LinearLayoutManager(getActivity()));

        RecyclerView.ItemAnimator itemAnimator = this.memberList.getItemAnimator();
        // Turning off change animations makes rebound rows update in place instead of
        // cross-fading.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        this.memberList.setItemAnimator(itemAnimator);

        this.memberList.setAdapter(adapter);
    }

    private void bindViews(View view)
    {
        this.emptyView = view.findViewById(R.id.empty_state_layout);
        this.emptyIcon = (ImageView) view.findViewById(R.id.empty_state_icon_view);
        this.emptyText = (TextView) view.findViewById(R.id.empty_state_text_view);
        this.loadingView = (LinearLayout) view.findViewById(R.id.loading_layout);
    }

    private void showEmpty(int icon, int text)
    {
        this.emptyIcon.setImageDrawable(ViewUtils.getTintedDrawableFromContext(getContext(), icon, R.color.emptyIconTint));
        this.emptyText.setText(text);
        this.emptyView.setVisibility(View.VISIBLE);
    }

    private void hideEmpty()
    {
        this.emptyView.setVisibility(View.GONE);
    }

    private void showLoading()
    {
        this.loadingView.setVisibility(View.VISIBLE);
    }

    private void hideLoading()
    {
        this.loadingView.setVisibility(View.GONE);
    }

    public void filterMembers(String filter)
    {
        // The adapter exists only after onCreate; earlier calls are dropped.
        if (adapter != null) {
            adapter.getFilter().filter(filter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_group_members, container, false);

        setupRecyclerView(view);
        bindViews(view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Hook up adapter listeners
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged()
            {
                super.onChanged();
                // While the first load is in progress the empty state is left alone, so it does
                // not flash before any data has arrived.
                if (loadingView.getVisibility() != View.VISIBLE) {
                    int count = adapter.getItemCount();
                    if (count > 0) {
                        hideEmpty();
                    }
                    else {
                        showEmpty(R.drawable.ic_empty_groups, R.string.client_list_empty);
                    }
                }
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Reloading on every resume also picks up changes that were broadcast while the receiver
        // was unregistered.
        reloadMembers();
        IntentFilter filter = new IntentFilter();
        filter.addAction("USER_UPDATE_ACTION");
        filter.addAction("GROUP_UPDATE_ACTION");
        // Registered here and unregistered in onPause, so broadcasts are handled only while the
        // fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(changeReceiver, filter);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(changeReceiver);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Dropping the host reference after detach means later taps cannot reach an activity that
        // is gone.
        this.selectionListener = null;
    }

    private void reloadMembers()
    {
        MembersLoadTask task = new MembersLoadTask();
        task.execute();
    }

    class MembersLoadTask extends AsyncTask<Void, Void, ArrayList<GroupItem>>
    {
        @Override
        protected void onPreExecute()
        {
            // onPreExecute runs on the main thread, so these view changes are allowed here.
            if (firstLoad) {
                showLoading();
                firstLoad = false;
            }
        }

        @Override
        protected ArrayList<GroupItem> doInBackground(Void... params)
        {
            ArrayList<GroupItem> items = null;
            try
            {
                // Any failure is printed and turned into a null result, which onPostExecute treats
                // as "keep the current list".
                items = ContactListFactory.listUnblockedGroups(session, getTeamworkApplication().getSessionStore(), getTeamworkApplication().getGroupStore(), true);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return items;
        }

        protected void onPostExecute(ArrayList<GroupItem> items) {

            try {
                // Hiding the loading view first lets the observer triggered by the notify below
                // update the empty state.
                hideLoading();

                if (items != null) {
                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();
                }

                // This is checked again here because a null result skips the notify, so the
                // observer would not run.
                int count = adapter.getItemCount();
                if (count > 0) {
                    hideEmpty();
                } else {
                    showEmpty(R.drawable.ic_empty_groups, R.string.client_list_empty);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
