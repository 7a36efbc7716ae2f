/*
 * Lists the current session's network contacts that have a phone field in a pinned-header list,
 * and dials a number when one is picked. Loading runs in LoadCallsTask. onResume starts a reload
 * and registers a receiver for three local broadcasts, each of which triggers another reload until
 * onPause unregisters it. Results go into a GroupedContactAdapter created once in onCreate, and
 * both a data-set observer and showCalls switch the empty state from the adapter's count. A row
 * tap dials the first matched field, while the action button opens a popup of all matched fields;
 * both paths record a "call" event before dialling.
 */
package com.allara.teamwork.ui.recent.fab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseFragment;
import com.allara.teamwork.ui.contact.GroupedContactAdapter;
import com.allara.teamwork.ui.view.list.PinnedHeaderListView;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ConnectionProfile;
import unnamed.MatchedContactItem;
import unnamed.ContactListFactory;
import unnamed.CustomField;
import unnamed.IntentHelper;
import unnamed.ServiceLocator;
import unnamed.SessionStore;
import unnamed.ViewUtils;

public class CallListFragment extends BaseFragment
{
    private PinnedHeaderListView listView;
    private GroupedContactAdapter adapter;

    /**
     * The ConnectionProfile returned by SessionStore for the current session, read once in
     * onCreate. Its tbId selects the network map that the task loads from.
     */
    private ConnectionProfile callRepository;

    private View emptyView;
    private ImageView emptyIcon;
    private TextView emptyText;

    private LinearLayout loadingView;

    /**
     * Each config, network or contact update broadcast queues a reload on the main thread.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // handler is read when a broadcast arrives, not when this field is initialised, so
            // declaring it further down does not matter.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    reloadCalls();
                }
            });
        }
    };

    private Handler handler = new Handler();
    /**
     * True only until the first task starts. The loading view therefore appears once, and later
     * reloads replace the list without it.
     */
    private boolean firstLoad = true;

    /**
     * The title goes to setActionBarTitle, and an empty argument bundle is attached.
     */
    public static CallListFragment newInstance(String title)
    {
        CallListFragment fragment = new CallListFragment();
        fragment.setActionBarTitle(title);
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getArguments();

        callRepository = SessionStore.getCurrentSessionInfo(getActivity());

        // Created here rather than in onCreateView, so the adapter and its data outlive view
        // recreation. Its list stays empty until the first load finishes.
        adapter = new GroupedContactAdapter(getActivity(), new ArrayList<MatchedContactItem>(), true);
        int headerColor = ContextCompat.getColor(getActivity(), R.color.grey_translucent);
        adapter.setHeaderColor(headerColor);
        adapter.setHighlightColor(ContextCompat.getColor(getActivity(), R.color.blue_primary));
        adapter.setListener(new GroupedContactAdapter.GroupContactListener() {
            @Override
            public void onItemClick(View view, int position)
            {
                final MatchedContactItem item = adapter.getItem(position);
                // Only the first matched field is dialled. The item must carry at least one field,
                // or get(0) throws.
                CustomField field = item.getMatchedFields().get(0);

                // An empty value records nothing and dials nothing.
                if (!TextUtils.isEmpty(field.getValue())) {
                    // Send "call" event
                    JSONObject obj = new JSONObject();
                    // If building the payload fails, the exception is printed and the event is
                    // still stored with whatever keys were put before the failure.
                    try {
                        obj.put("tbId", item.getContact().getTbId());
                        obj.put("isGroup", false);
                        JSONObject fieldObj = new JSONObject(ServiceLocator.getDataStore().toJson(field));
                        obj.put("field", fieldObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The event carries the current time and the contact's key. It is stored
                    // through the activity helper before the dialler is opened.
                    TeamworkEvent event = new TeamworkEvent(new Date(), "call", item.getContact().getKey(), obj);
                    getTeamworkApplication().getActivityHelper().insertEvent(event);

                    IntentHelper.dialPhone(getActivity(), field.getValue());
                }
            }

            @Override
            public void onActionClick(View view, final int position)
            {
                // Posted so the popup is built after the click dispatch returns. The item is
                // looked up by position at that later moment.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        MatchedContactItem item = adapter.getItem(position);
                        showPopupMenu(item, view);
                    }
                });
            }
        });

    }

    private void initListView(View view)
    {
        @SuppressWarnings(value = "ConstantConditions")
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        listView = (PinnedHeaderListView) view.findViewById(R.id.contactListView);
        listView.setPinnedHeaderView(inflater.inflate(R.layout.pinned_header_listview_side_header, listView, false));
        listView.setAdapter(adapter);
        listView.setOnScrollListener(adapter);
        listView.setEnableHeaderTransparencyChanges(false);
    }

    /**
     * The popup lists every matched field of the item and is anchored to the tapped view. Its
     * width is 70% of the display, so a 1080 px display gives (int)(0.7 * 1080) = 756 px.
     */
    private void showPopupMenu(final MatchedContactItem item, View v)
    {
        Display display = ((WindowManager)getContext().getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        final ListPopupWindow popupWindow = new ListPopupWindow(getContext());
        final ContactListAdapter contactAdapter = new ContactListAdapter(getContext(), item.getMatchedFields());
        popupWindow.setAdapter(contactAdapter);
        popupWindow.setWidth((int) (0.7 * width));
        // Modal, so the popup takes the touch input while it is shown.
        popupWindow.setModal(true);
        popupWindow.setAnchorView(v);

        popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking an entry records and dials that specific field, with the same payload
                // that a row tap builds.
                CustomField field = contactAdapter.getMember(position);

                // Make phone call
                if (!TextUtils.isEmpty(field.getValue())) {
                    // Send "call" event
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("tbId", item.getContact().getTbId());
                        obj.put("isGroup", false);
                        JSONObject fieldObj = new JSONObject(ServiceLocator.getDataStore().toJson(field));
                        obj.put("field", fieldObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    TeamworkEvent event = new TeamworkEvent(new Date(), "call", item.getContact().getKey(), obj);
                    getTeamworkApplication().getActivityHelper().insertEvent(event);

                    IntentHelper.dialPhone(getActivity(), field.getValue());
                }

                // The popup is dismissed whether or not a number was dialled.
                popupWindow.dismiss();
            }
        });

        popupWindow.show();
    }


    private void initEmptyViews(View view)
    {
        emptyView = view.findViewById(R.id.emptyView);
        emptyIcon = (ImageView) view.findViewById(R.id.emptyImageView);
        emptyText = (TextView) view.findViewById(R.id.emptyTitleTextView);

        loadingView = (LinearLayout) view.findViewById(R.id.loadingView);
    }

    /**
     * The icon is tinted with the grey icon colour before it is shown. The caller passes the
     * drawable id and the message id.
     */
    private void showEmptyState(int icon, int messageTextId)
    {
        emptyIcon.setImageDrawable(ViewUtils.getTintedDrawableFromContext(getContext(), icon, R.color.grey_icon));
        emptyText.setText(messageTextId);
        emptyView.setVisibility(View.VISIBLE);
    }

    private void hideEmptyState()
    {
        emptyView.setVisibility(View.GONE);
    }

    private void showLoading()
    {
        loadingView.setVisibility(View.VISIBLE);
    }

    private void hideLoading()
    {
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Called by CallActivity's search. The work is posted to the main thread and skipped while the
     * adapter has not been created.
     */
    public void filterCalls(final String query)
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    // Android's Filter does its filtering asynchronously and publishes the result
                    // later.
                    adapter.getFilter().filter(query);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_call_list, container, false);

        initListView(view);
        initEmptyViews(view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Keeps the empty state in step with any change the adapter reports, not only the changes
        // made by showCalls.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged()
            {
                super.onChanged();

                if (adapter.getCount() > 0) {
                    hideEmptyState();
                } else {
                    showEmptyState(R.drawable.ic_action_call_leveled, R.string.events_calls_empty);
                }
            }

            @Override
            public void onInvalidated()
            {
                super.onInvalidated();
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reloads each time the fragment resumes, and listens for updates only while resumed. The
        // receiver is removed in onPause().
        reloadCalls();

        // Register broadcast listener
        IntentFilter filter = new IntentFilter();
        filter.addAction("CONFIG_UPDATE_ACTION");
        filter.addAction("NETWORK_UPDATE_ACTION");
        filter.addAction("CONTACT_UPDATE_ACTION");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, filter);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
    }

    /**
     * Each call posts one new LoadCallsTask, so several broadcasts in a row start several loads.
     * With execute()'s default serial executor, they run one after another in start order.
     */
    public void reloadCalls()
    {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                new LoadCallsTask().execute();
            }
        });
    }

    /**
     * Loads off the main thread and applies the result on it. A failed load returns null and
     * leaves the current list in place.
     */
    class LoadCallsTask extends AsyncTask<Void, Void, ArrayList<MatchedContactItem>>
    {
        @Override
        protected ArrayList<MatchedContactItem> doInBackground(Void... data)
        {
            ArrayList<Integer> ids;
            ArrayList<MatchedContactItem> list = null;

            try {
                // Candidate ids are the keys of the session's network map in the contact store.
                // The factory is asked for the users among them that have the phone field.
                ids = new ArrayList<>(getTeamworkApplication().getContactStore().getNetworkMap(callRepository.getTbId()).keySet());
                list = ContactListFactory.listUsersWithField(callRepository, getTeamworkApplication().getSessionStore(),
                        getTeamworkApplication().getContactStore(), getTeamworkApplication().getMessageStore(), ids, 
                        "FIELD_PHONE", true);
            } catch (Exception e) {
                // Any failure, including a null profile or map, is printed and makes the task
                // return a null list.
                e.printStackTrace();
            }
            return list;
        }

        /**
         * Runs on the main thread before the background work starts.
         */
        protected void onPreExecute()
        {
            if (firstLoad) {
                showLoading();
                firstLoad = false;
            }
        }

        protected void onPostExecute(ArrayList<MatchedContactItem> contacts)
        {
            showCalls(contacts);
        }

        protected void showCalls(ArrayList<MatchedContactItem> contacts)
        {
            try {
                hideLoading();
                // A null result keeps the previous groups. The empty state below is still updated
                // from the current count.
                if (contacts != null) {
                    adapter.setGroups(contacts);
                    adapter.notifyDataSetChanged();
                }

                if (adapter.getCount() > 0) {
                    hideEmptyState();
                } else {
                    showEmptyState(R.drawable.ic_action_call_leveled, R.string.events_calls_empty);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
