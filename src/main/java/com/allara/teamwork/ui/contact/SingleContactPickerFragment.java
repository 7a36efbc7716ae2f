package com.allara.teamwork.ui.contact;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseFragment;
import com.allara.teamwork.ui.view.list.PinnedHeaderListView;

import java.util.ArrayList;

import unnamed.ConnectionProfile;
import unnamed.ContactListFactory;
import unnamed.SessionStore;
import unnamed.UserItem;
import unnamed.ViewUtils;

/**
 * Single-choice contact list: a tap hands the contact to the hosting activity's
 * ContactSelectListener. The list type picks the contacts as in the contact picker: 1 message
 * recipients, 2 group candidates, 3 contacts who may write to the user.
 */
public class SingleContactPickerFragment extends BaseFragment {

    public static final String LIST_TYPE_EXTRA = "EXTRA_LIST_TYPE";

    private int listType;
    private ConnectionProfile session;
    private ContactSelectListener selectListener;
    private Handler handler = new Handler();
    private boolean firstLoad = true;

    private PinnedHeaderListView listView;
    private IndexedContactAdapter adapter;
    private View emptyView;
    private ImageView emptyIcon;
    private TextView emptyText;
    private View loadingView;

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loadContacts();
                }
            });
        }
    };

    public static SingleContactPickerFragment newInstance(String title, int listType) {
        SingleContactPickerFragment fragment = new SingleContactPickerFragment();
        fragment.setActionBarTitle(title);
        Bundle args = new Bundle();
        args.putInt(LIST_TYPE_EXTRA, listType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ContactSelectListener) {
            selectListener = (ContactSelectListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            listType = getArguments().getInt(LIST_TYPE_EXTRA);
        }
        session = SessionStore.getCurrentSessionInfo(getActivity());
        adapter = new IndexedContactAdapter(getActivity(), new ArrayList<UserItem>());
        adapter.setSectionColor(ContextCompat.getColor(getActivity(), R.color.grey_50));
        adapter.setShadowColor(ContextCompat.getColor(getActivity(), R.color.shadow));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_picker, container, false);

        listView = (PinnedHeaderListView) view.findViewById(R.id.list_contact_picker);
        listView.setPinnedHeaderView(inflater.inflate(R.layout.item_conversation_header, listView, false));
        listView.setAdapter(adapter);
        listView.setOnScrollListener(adapter);
        listView.setEnableHeaderTransparencyChanges(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UserItem item = (UserItem) parent.getItemAtPosition(position);
                if (item != null && selectListener != null) {
                    selectListener.onContactSelected(item);
                }
            }
        });

        emptyView = view.findViewById(R.id.view_empty);
        emptyIcon = (ImageView) view.findViewById(R.id.img_icon);
        emptyText = (TextView) view.findViewById(R.id.text_message);
        loadingView = view.findViewById(R.id.layout_loading);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateEmptyState();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        loadContacts();

        IntentFilter filter = new IntentFilter();
        filter.addAction("CONFIG_UPDATE_ACTION");
        filter.addAction("NETWORK_UPDATE_ACTION");
        filter.addAction("CONTACT_UPDATE_ACTION");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
    }

    /**
     * Posted so the filter always starts on the main thread.
     */
    public void filterContacts(final String query) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.getFilter().filter(query);
                }
            }
        });
    }

    private void updateEmptyState() {
        if (emptyView == null || loadingView.getVisibility() == View.VISIBLE) {
            return;
        }
        if (adapter.getCount() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyIcon.setImageDrawable(ViewUtils.getTintedDrawableFromContext(getContext(),
                    R.drawable.ic_contacts_24dp, R.color.blue_grey_100));
            emptyText.setText(R.string.no_contact_found);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private void loadContacts() {
        new LoadContactsTask().execute();
    }

    class LoadContactsTask extends AsyncTask<Void, Void, ArrayList<UserItem>> {

        @Override
        protected void onPreExecute() {
            if (firstLoad) {
                loadingView.setVisibility(View.VISIBLE);
                firstLoad = false;
            }
        }

        @Override
        protected ArrayList<UserItem> doInBackground(Void... voids) {
            try {
                ArrayList<Integer> networkIds = new ArrayList<>(
                        getTeamworkApplication().getContactStore().getNetworkMap(session.getTbId()).keySet());
                if (listType == 2) {
                    return ContactListFactory.listUsersByNetwork(session, getTeamworkApplication().getSessionStore(),
                            getTeamworkApplication().getContactStore(), getTeamworkApplication().getMessageStore(),
                            networkIds, null, true);
                } else if (listType == 3) {
                    return ContactListFactory.listVisibleUsers(session, getTeamworkApplication().getSessionStore(),
                            getTeamworkApplication().getContactStore(), getTeamworkApplication().getMessageStore(),
                            networkIds, null, true);
                } else {
                    return ContactListFactory.listUsers(session, getTeamworkApplication().getSessionStore(),
                            getTeamworkApplication().getContactStore(), getTeamworkApplication().getMessageStore(),
                            networkIds, null, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<UserItem> result) {
            if (!isAdded()) {
                return;
            }
            loadingView.setVisibility(View.GONE);
            if (result != null) {
                adapter.setContacts(result);
                adapter.notifyDataSetChanged();
            }
            updateEmptyState();
        }
    }
}
