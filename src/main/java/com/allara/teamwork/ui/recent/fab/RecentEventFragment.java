/*
 * Shows the current account's recorded call events as a searchable list and dials the number when
 * a row is tapped. onCreate builds the adapter with an empty list and a click handler that records
 * a call event for rows that have a contact before dialling; onCreateView wires up the
 * RecyclerView and the empty and loading views. Each onResume runs LoadEventsTask, which reads
 * call events off the main thread, resolves each event's contact and phone field from its JSON
 * meta, and hands the rows to the adapter on the main thread. The empty state is refreshed after
 * each load and whenever the adapter reports a full data change, including after filtering.
 */
package com.allara.teamwork.ui.recent.fab;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseFragment;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ConnectionProfile;
import unnamed.Contact;
import unnamed.CustomField;
import unnamed.IntentHelper;
import unnamed.ServiceLocator;
import unnamed.SessionStore;
import unnamed.ViewUtils;

public class RecentEventFragment extends BaseFragment {
    private RecyclerView recyclerView;
    private RecentEventAdapter adapter;

    private View emptyView;
    private ImageView emptyIcon;
    private TextView emptyText;
    private LinearLayout loadingView;
    /**
     * Bound to the looper of the thread that constructs the fragment; used to run filtering and
     * loading from a later message.
     */
    private Handler handler = new Handler();
    /**
     * Only the first load shows the loading indicator; later reloads on resume update the list in
     * place.
     */
    private boolean firstLoad = true;
    private ConnectionProfile connectionProfile;

    public RecentEventFragment() {
    }

    public static RecentEventFragment newInstance(String actionBarTitle) {
        RecentEventFragment instance = new RecentEventFragment();
        instance.setActionBarTitle(actionBarTitle);

        Bundle args = new Bundle();
        instance.setArguments(args);

        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getArguments();
        // Supplies the account whose contact map LoadEventsTask uses to resolve each event's
        // contact.
        this.connectionProfile = SessionStore.getCurrentSessionInfo(this.getActivity());
        // create adapter
        this.adapter = new RecentEventAdapter(RecentEventFragment.this.getActivity(), new ArrayList<CallListItem>());
        this.adapter.setItemClickListener(new RecentEventAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // Reads from the filtered list while a search is active, matching the position the
                // holder reported.
                CallListItem item = RecentEventFragment.this.adapter.getItem(position);
                if (!TextUtils.isEmpty(item.getPhone().getValue())) {
                    // Rows whose contact no longer exists are dialled without being recorded.
                    if (item.getContact() != null) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            // These keys are the ones LoadEventsTask reads back: tbId as an int,
                            // isGroup as a boolean and field as the phone CustomField serialized
                            // by the data store.
                            jsonObject.put("tbId", item.getContact().getTbId());
                            jsonObject.put("isGroup", false);
                            jsonObject.put("field", ServiceLocator.getDataStore().toJson(item.getPhone()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The contact's key becomes the event's target id, which queryTopEvents
                        // groups by together with the action.
                        TeamworkEvent ev = new TeamworkEvent(new Date(), TeamworkEvent.Action.CALL, item.getContact().getKey(), jsonObject);
                        // Recorded before the dialler starts, so the next reload on resume
                        // includes this call.
                        RecentEventFragment.this.getTeamworkApplication().getActivityHelper().insertEvent(ev);
                    }

                    IntentHelper.dialPhone(RecentEventFragment.this.getActivity(), item.getPhone().getValue());
                }
            }
        });
    }

    private void setupRecyclerView(View view) {
        this.recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        // Create layout manager
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        this.recyclerView.setLayoutManager(linearLayoutManager);

        // Setup animation
        RecyclerView.ItemAnimator itemAnimator = this.recyclerView.getItemAnimator();
        // Turning off change animations makes notifyDataSetChanged redraw rows in place rather
        // than cross-fading them.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        // Set animation
        this.recyclerView.setItemAnimator(itemAnimator);

        // Set adapter
        this.recyclerView.setAdapter(adapter);
    }

    /**
     * Must run before any load or filter touches the empty or loading views; onCreateView calls it
     * right after building the layout.
     */
    private void bindViews(View ui) {

        // Bind empty & loading views
        emptyView = ui.findViewById(R.id.empty_view);
        emptyIcon = (ImageView) ui.findViewById(R.id.empty_icon);
        emptyText = (TextView) ui.findViewById(R.id.empty_text);
        loadingView = (LinearLayout) ui.findViewById(R.id.vg_loading);
    }

    private void showEmptyState(int iconRes, int textRes) {
        // Set empty display
        emptyIcon.setImageDrawable(ViewUtils.getTintedDrawableFromContext(this.getContext(), iconRes, R.color.list_empty_icon_color));
        emptyText.setText(textRes);

        // Show empty
        emptyView.setVisibility(View.VISIBLE);
    }

    private void hideEmptyState() {
        emptyView.setVisibility(View.GONE);
    }

    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    public void filterEvents(final String query) {
        // Filtering starts from a later main-loop message; the null check covers a call that runs
        // before onCreate has built the adapter.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (RecentEventFragment.this.adapter != null) {
                    // filter
                    RecentEventFragment.this.adapter.getFilter().filter(query);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Create a new view
        View view = inflater.inflate(R.layout.fragment_recent, container, false);

        // Setup recycler view
        this.setupRecyclerView(view);

        // Bind views
        this.bindViews(view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Register Event listener
        // - for show/hide empty state
        this.adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (RecentEventFragment.this.adapter.getItemCount() > 0) {
                    RecentEventFragment.this.hideEmptyState();
                } else {
                    RecentEventFragment.this.showEmptyState(R.drawable.ic_recent_large_v, R.string.lbl_recent_empty);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reload events
        this.loadEvents();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void loadEvents() {
        // post loading of events
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                new RecentEventFragment.LoadEventsTask().execute();
            }
        });
    }

    class LoadEventsTask extends AsyncTask<Void, Void, ArrayList<CallListItem>> {


        @Override
        protected void onPreExecute() {
            if (firstLoad) {
                RecentEventFragment.this.showLoading();
                RecentEventFragment.this.firstLoad = false;
            }
        }

        @Override
        protected ArrayList<CallListItem> doInBackground(Void... voids) {
            ArrayList<CallListItem> items = new ArrayList<>();
            try {
                // Runs on a background thread; queryCallEvents returns events newest first, and
                // that order is kept in the rows.
                ArrayList<TeamworkEvent> evs = RecentEventFragment.this.getTeamworkApplication().getActivityHelper().queryCallEvents();
                for (TeamworkEvent ev : evs) {
                    // Events whose meta was missing or could not be parsed are skipped.
                    if (ev.getMeta() != null) {
                        // getInt, getBoolean and getString throw JSONException for a missing key;
                        // the outer catch takes it, ending the loop and returning the rows built
                        // so far.
                        int tbId = ev.getMeta().getInt("tbId");
                        boolean isGroup = ev.getMeta().getBoolean("isGroup");
                        Contact contact = RecentEventFragment.this.getTeamworkApplication().getMessageStore()
                                .getContactMap(RecentEventFragment.this.connectionProfile.getTbId()).get(tbId);
                        String field = ev.getMeta().getString("field");
                        CustomField customField = null;
                        if (!TextUtils.isEmpty(field)) {
                            customField = ServiceLocator.getDataStore().fromJson(field, CustomField.class);
                        }
                        // Only events whose field parsed into a CustomField become rows, so every
                        // row has a phone.
                        if (customField != null) {
                            // Create a item
                            CallListItem item = new CallListItem(contact, ev.getTime(), customField);
                            items.add(item);   // Add item
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return items;
        }

        protected void onPostExecute(ArrayList<CallListItem> result) {
            this.deliverEvents(result);
        }

        /**
         * Runs on the main thread after the background work; any exception here is logged instead
         * of propagating.
         */
        protected void deliverEvents(ArrayList<CallListItem> items) {
            try {
                RecentEventFragment.this.hideLoading();
                if (items != null) {

                    // Update list & notify change
                    RecentEventFragment.this.adapter.setItems(items);
                    // If a search is active, the filtered list still holds the earlier rows until
                    // the filter runs again; this notify also fires the observer from
                    // onViewCreated, which makes the same empty-state check as below.
                    RecentEventFragment.this.adapter.notifyDataSetChanged();

                }
                // update empty state
                if (RecentEventFragment.this.adapter.getItemCount() > 0) {
                    RecentEventFragment.this.hideEmptyState();
                } else {
                    RecentEventFragment.this.showEmptyState(R.drawable.ic_recent_large_v, R.string.lbl_recent_empty);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
