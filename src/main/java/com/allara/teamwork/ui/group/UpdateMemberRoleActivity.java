package com.allara.teamwork.ui.group;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiHelper;
import unnamed.ApiUrls;
import unnamed.BaseAPIResponse;
import unnamed.ChatItem;
import unnamed.ConnectionProfile;
import unnamed.Contact;
import unnamed.Group;
import unnamed.GroupConfig;
import unnamed.GroupMemberRoleItem;
import unnamed.MessageTextResolver;
import unnamed.PermissionRole;
import unnamed.SessionStore;

/**
 * Lists the active members of one group with their role; tapping a member offers the group roles
 * and sends the chosen one to api/group/update. The result is RESULT_OK once a role was changed.
 */
public class UpdateMemberRoleActivity extends BaseActivity {

    private static final String EXTRA_GROUP_ID = "EXTRA_GROUP_ID";

    public static class Companion {
        public static String getExtraGroupIdKey() {
            return EXTRA_GROUP_ID;
        }
    }

    private ConnectionProfile session;
    private int groupId;
    private GroupConfig groupConfig;
    private UpdateMemberRoleAdapter adapter;
    private ArrayList<ChatItem> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }

        session = SessionStore.getCurrentSessionInfo(getApplicationContext());
        groupId = getIntent().getIntExtra(EXTRA_GROUP_ID, -1);
        groupConfig = getTeamworkApp().getSessionStore().getGroupConfig(session.getTbId());

        setContentView(R.layout.activity_update_member_role);
        setActionBarTitle(getString(R.string.app_title_member_roles));
        setupActionBar();

        HashMap<Integer, PermissionRole> roles = groupConfig != null && groupConfig.getPermissionRoles() != null
                ? groupConfig.getPermissionRoles() : new HashMap<Integer, PermissionRole>();
        adapter = new UpdateMemberRoleAdapter(this, items, roles);
        adapter.setOnItemClickListener(new UpdateMemberRoleAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (position >= 0 && position < items.size() && items.get(position) instanceof GroupMemberRoleItem) {
                    showRolePicker((GroupMemberRoleItem) items.get(position));
                }
            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.member_role_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        new LoadMembersTask().execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showRolePicker(final GroupMemberRoleItem item) {
        if (groupConfig == null || groupConfig.getPermissionRoles() == null) {
            return;
        }
        final ArrayList<PermissionRole> roles = new ArrayList<>(groupConfig.getPermissionRoles().values());
        Collections.sort(roles, new Comparator<PermissionRole>() {
            @Override
            public int compare(PermissionRole a, PermissionRole b) {
                return Integer.compare(a.getId(), b.getId());
            }
        });
        String[] names = new String[roles.size()];
        int checked = -1;
        for (int i = 0; i < roles.size(); i++) {
            names[i] = roles.get(i).getName();
            if (roles.get(i).getId() == item.getPermission()) {
                checked = i;
            }
        }
        new AlertDialog.Builder(this)
                .setTitle(item.getContact().getDisplayName())
                .setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        int roleId = roles.get(which).getId();
                        if (roleId != item.getPermission()) {
                            new UpdateRoleTask(item, roleId).execute();
                        }
                    }
                })
                .setNegativeButton(R.string.app_button_cancel, null)
                .show();
    }

    class LoadMembersTask extends AsyncTask<Void, Void, ArrayList<ChatItem>> {
        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected ArrayList<ChatItem> doInBackground(Void... params) {
            ArrayList<ChatItem> result = new ArrayList<>();
            try {
                Group group = getTeamworkApp().getGroupStore().getGroup(session, groupConfig, groupId, true);
                if (group == null || group.getMembersList() == null) {
                    return result;
                }
                ArrayList<Integer> tbIds = new ArrayList<>();
                for (Map.Entry<Integer, Integer> entry : group.getMembersList().entrySet()) {
                    if (entry.getValue() != null && entry.getValue() > 0) {
                        tbIds.add(entry.getKey());
                    }
                }
                ArrayList<Contact> members = getTeamworkApp().getMessageStore().getContacts(session,
                        getTeamworkApp().getSessionStore().getUserConfig(session.getTbId()), tbIds, true);
                Collections.sort(members, new Comparator<Contact>() {
                    @Override
                    public int compare(Contact a, Contact b) {
                        return a.getDisplayName().compareToIgnoreCase(b.getDisplayName());
                    }
                });
                for (Contact member : members) {
                    result.add(new GroupMemberRoleItem(member, group.getMembersList().get(member.getTbId())));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<ChatItem> result) {
            hideProgress();
            items.clear();
            items.addAll(result);
            adapter.notifyDataSetChanged();
        }
    }

    class UpdateRoleTask extends AsyncTask<Void, Void, BaseAPIResponse> {
        private final GroupMemberRoleItem item;
        private final int roleId;

        UpdateRoleTask(GroupMemberRoleItem item, int roleId) {
            this.item = item;
            this.roleId = roleId;
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected BaseAPIResponse doInBackground(Void... params) {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("appKey", session.getAppKey());
            postData.put("clientType", "1");
            postData.put("token", session.getTokenValue());
            postData.put("groupId", Integer.toString(groupId));

            JSONArray memberIdsWithRoleArray = new JSONArray();
            JSONObject idWithRole = new JSONObject();
            try {
                idWithRole.put("tbId", item.getContact().getTbId());
                idWithRole.put("role", roleId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            memberIdsWithRoleArray.put(idWithRole);
            postData.put("tbIdsWithRole", memberIdsWithRoleArray.toString());

            return ApiHelper.post(ApiUrls.buildUrl("api/group/update"), postData);
        }

        @Override
        protected void onPostExecute(BaseAPIResponse response) {
            hideProgress();
            if (response != null && response.isSuccess()) {
                item.setPermission(roleId);
                adapter.notifyItemChanged(items.indexOf(item));
                setResult(Activity.RESULT_OK);
            } else if (response != null && response.getError() != null) {
                showSnackbar(MessageTextResolver.getMessageText(getApplicationContext(), response.getError()), 0);
            } else {
                showSnackbar(getString(R.string.app_message_update_group_error), 0);
            }
        }
    }
}
